package com.huawei.pcassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.handoff15.HandoffManager;

/**
 * Settings of the PC connection screens, kept in the app's shared preferences. The paired PC name
 * comes from the pairing records.
 */
public final class ConnectionSettings {
    private static final String PREFS_NAME = "connection_settings";

    private static final String KEY_NEED_SHOW_TERMS = "need_show_terms";

    private static final String KEY_WIFI_CONNECTION = "wifi_connection";

    private static final ConnectionSettings INSTANCE = new ConnectionSettings();

    private ConnectionSettings() {
    }

    public static ConnectionSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Name of the last paired PC, or null when none was paired.
     */
    public String getDeviceName(Context context) {
        if (context == null) {
            return null;
        }
        HandoffManager manager = HandoffManager.getInstance();
        String remoteName = manager.getRemotePairedDevicesName(context);
        return remoteName != null ? remoteName : manager.getLastPairedDevicesName(context);
    }

    /**
     * Name of the connected PC, or null when none is known.
     */
    public String getConnectedPcName(Context context) {
        return getDeviceName(context);
    }

    public static boolean needShowTerms(Context context) {
        return prefs(context).getBoolean(KEY_NEED_SHOW_TERMS, true);
    }

    public static void setNeedShowTerms(boolean need, Context context) {
        prefs(context).edit().putBoolean(KEY_NEED_SHOW_TERMS, need).apply();
    }

    /**
     * True (the default) connects over Wi-Fi, false over Bluetooth.
     */
    public static boolean isWifiConnection(Context context) {
        return prefs(context).getBoolean(KEY_WIFI_CONNECTION, true);
    }

    public static void setWifiConnection(boolean isWifi, Context context) {
        prefs(context).edit().putBoolean(KEY_WIFI_CONNECTION, isWifi).apply();
    }
}
