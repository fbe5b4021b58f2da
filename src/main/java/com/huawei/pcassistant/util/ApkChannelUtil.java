package com.huawei.pcassistant.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;

import java.util.Locale;

/**
 * Release channel and country of the build. The channel is "cn" for the domestic release and
 * the region code otherwise; a beta package carries the meta-data "channel" = "beta".
 */
public final class ApkChannelUtil {
    private static final String TAG = "ApkChannelUtil";

    private static final String CHANNEL_CN = "cn";

    private static final String BETA = "beta";

    private static volatile String sCountryCode = null;

    private ApkChannelUtil() {
    }

    /**
     * Reads the region of the phone once; later calls use the cached value.
     */
    public static void init() {
        String region = SystemPropertiesEx.get("ro.product.locale.region", "");
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        sCountryCode = region == null ? "" : region;
        Log.i(TAG, "init country code " + sCountryCode);
    }

    public static String getCountryCode() {
        if (sCountryCode == null) {
            init();
        }
        return sCountryCode;
    }

    public static String getCountry() {
        return getCountryCode();
    }

    /**
     * "cn" for the domestic release, else the region code.
     */
    public static String getChannel() {
        String country = getCountryCode();
        if (CHANNEL_CN.equalsIgnoreCase(country)) {
            return CHANNEL_CN;
        }
        return country;
    }

    private static String getMetaChannel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object value = meta.get("channel");
                return value == null ? "" : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaChannel: package not found");
        }
        return "";
    }

    public static boolean isBetaChannel(Context context) {
        return BETA.equalsIgnoreCase(getMetaChannel(context));
    }

    public static boolean isBetaBuild(Context context) {
        return isBetaChannel(context);
    }

    /**
     * The connection method (Wi-Fi or Bluetooth) can be chosen only in the domestic release.
     */
    public static boolean isConnectionMethodSupported(Context context) {
        return CHANNEL_CN.equals(getChannel());
    }
}
