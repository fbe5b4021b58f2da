package com.huawei.pcassistant.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import util.CommUtils;

/**
 * Network helpers of the update and pairing screens.
 */
public final class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /** No active network. */
    public static final int NETWORK_NONE = 0;

    /** A mobile (metered) network; the update screens ask the user before downloading on it. */
    public static final int NETWORK_MOBILE = 1;

    /** A Wi-Fi network. */
    public static final int NETWORK_WIFI = 2;

    /** Any other connected network (ethernet, VPN...). */
    public static final int NETWORK_OTHER = 3;

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(service instanceof ConnectivityManager)) {
            Log.e(TAG, "get ConnectivityManager error");
            return null;
        }
        return ((ConnectivityManager) service).getActiveNetworkInfo();
    }

    /**
     * Type of the active network: NETWORK_NONE, NETWORK_MOBILE, NETWORK_WIFI or NETWORK_OTHER.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            default:
                return NETWORK_OTHER;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Opens the url in a browser. A missing browser is only logged.
     */
    public static void openUrl(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            Log.w(TAG, "openUrl: no context or url");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openUrl: no activity to open the url");
        }
    }

    /**
     * Masks a Bluetooth address for logging, as the rest of the app does.
     */
    public static String maskAddress(String address) {
        return CommUtils.maskBtAddress(address);
    }
}
