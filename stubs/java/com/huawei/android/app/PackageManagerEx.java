// Stand-in for the vendor framework class com.huawei.android.app.PackageManagerEx (not available off the phone): package manager extras for distributed files.
package com.huawei.android.app;

import android.content.Intent;

public class PackageManagerEx {
    /** Reports the result of opening a distributed file to the system; nothing listens here. */
    public static void setOpenFileResult(Intent intent, int result) {
    }

    /** Tells the system whether the peer's version matches; nothing listens here. */
    public static void setVersionMatchFlag(int deviceType, int version, boolean isMatch) {
    }
}
