// Stand-in for the phone's system manager lock-pattern helper (not available off the phone): lock screen settings
package com.huawei.systemmanager.notificationmanager.restrictedlock;

import android.content.Context;

public class HwLockPatternUtilsEx {
    public final Context context;

    public HwLockPatternUtilsEx(Context context) {
        this.context = context;
    }

    /** The lock screen is in use unless the user turned it off; no such setting is readable here. */
    public boolean isLockScreenDisabled(int userId) {
        return false;
    }
}
