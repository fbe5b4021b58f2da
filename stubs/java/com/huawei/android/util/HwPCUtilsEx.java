// Stand-in for the vendor framework class com.huawei.android.util.HwPCUtilsEx (not available off the phone): desktop (PC) mode state.
package com.huawei.android.util;

public class HwPCUtilsEx {
    /** Whether the phone is cast as a desktop; no cast runs here. */
    public static boolean isPcCastMode() {
        return false;
    }
}
