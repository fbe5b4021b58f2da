// Stand-in for the vendor framework class com.huawei.android.view.DisplayEx (not available off the phone): display info by id, from the platform's display manager.
package com.huawei.android.view;

import android.hardware.display.DisplayManagerGlobal;
import android.view.DisplayInfo;

public class DisplayEx {
    /** Info of a display; null when no display has that id. */
    public static DisplayInfoEx getDisplayInfo(int displayId) {
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(displayId);
        return info == null ? null : new DisplayInfoEx(info);
    }
}
