// Stand-in for the vendor framework class com.huawei.android.net.wifi.WifiManagerEx (not available off the phone): the vendor Wi-Fi module's peer-to-peer extras; calls fail (-1), the config callback handed in is kept.
package com.huawei.android.net.wifi;

import android.content.Context;

public class WifiManagerEx {
    public static volatile WifiCfgCallback wifiCfgCallback;

    public interface WifiCfgCallback {
        void onNotifyWifiCfg(int cfgType, byte[] cfg);
    }

    public static int registerWifiCfgCallback(Context context, WifiCfgCallback callback) {
        wifiCfgCallback = callback;
        return 0;
    }

    public static int unregisterWifiCfgCallback(Context context) {
        wifiCfgCallback = null;
        return 0;
    }

    public static byte[] getSelfWifiCfgInfo(Context context, int dataType) {
        return new byte[0];
    }

    public static int setPeerWifiCfgInfo(Context context, int dataType, byte[] data) {
        return -1;
    }

    public static int getP2pRecommendChannel(Context context) {
        return -1;
    }

    public static int[] getP2pAvailableChannels(Context context, int band, int type) {
        return new int[0];
    }

    public static int setWifiMode(Context context, int mode) {
        return -1;
    }

    public static void extendWifiScanPeriodForP2p(Context context, boolean isExtend, int times) {
    }

    public static boolean controlHidataOptimize(String packageName, int scene, boolean isEnable) {
        return false;
    }
}
