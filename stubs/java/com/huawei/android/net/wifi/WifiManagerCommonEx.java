// Stand-in for the vendor framework class com.huawei.android.net.wifi.WifiManagerCommonEx (not available off the phone): Wi-Fi channel info from the vendor Wi-Fi module.
package com.huawei.android.net.wifi;

public class WifiManagerCommonEx {
    /** The 5 GHz channels the vendor Wi-Fi module allows; none without it. */
    public static int[] getChannelListFor5G() {
        return new int[0];
    }
}
