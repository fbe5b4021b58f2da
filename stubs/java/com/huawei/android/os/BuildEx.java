// Stand-in for the vendor framework class com.huawei.android.os.BuildEx (not available off the phone): vendor build info.
package com.huawei.android.os;

import android.os.SystemProperties;

public class BuildEx {
    public static class VERSION {
        /** The vendor SDK level, 0 on a device without the vendor system. */
        public static final int EMUI_SDK_INT = SystemProperties.getInt("ro.build.hw_emui_api_level", 0);
    }

    /** The device's distributed-system UDID; none without the vendor system. */
    public static String getHarmonyUDID() {
        return null;
    }
}
