// Stand-in for the vendor framework class com.huawei.android.util.SystemInfo (not available off the phone): device hardware info.
package com.huawei.android.util;

public class SystemInfo {
    /** Size of the device's flash storage; "" when the vendor does not report it. */
    public static String getDeviceEmmc() {
        return "";
    }
}
