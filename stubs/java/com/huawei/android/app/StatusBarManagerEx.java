// Stand-in for the vendor framework class com.huawei.android.app.StatusBarManagerEx (not available off the phone): status bar control.
package com.huawei.android.app;

import android.content.Context;

public class StatusBarManagerEx {
    /** Collapses the notification panel; there is no vendor status bar here. */
    public static void collapsePanels(Context context) {
    }
}
