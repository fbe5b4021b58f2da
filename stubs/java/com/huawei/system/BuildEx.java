// Stand-in for the vendor framework class com.huawei.system.BuildEx (not available off the phone): the OS brand.
package com.huawei.system;

public class BuildEx {
    /** The OS brand ("harmony" on the vendor's distributed OS); empty on a device without it. */
    public static String getOsBrand() {
        return "";
    }
}
