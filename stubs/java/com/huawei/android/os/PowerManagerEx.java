// Stand-in for the vendor framework class com.huawei.android.os.PowerManagerEx (not available off the phone): power manager extras.
package com.huawei.android.os;

import android.os.PowerManager;

public class PowerManagerEx {
    /** Wakes the screen; here the screen is left as it is. */
    public static void wakeUp(PowerManager powerManager, long time, String reason) {
    }
}
