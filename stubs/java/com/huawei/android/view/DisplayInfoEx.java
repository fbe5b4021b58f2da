// Stand-in for the vendor framework class com.huawei.android.view.DisplayInfoEx (not available off the phone): a display's info, read from the platform's DisplayInfo.
package com.huawei.android.view;

import android.view.DisplayInfo;

public class DisplayInfoEx {
    private final DisplayInfo info;

    public DisplayInfoEx(DisplayInfo info) {
        this.info = info;
    }

    public int getLogicalWidth() {
        return info.logicalWidth;
    }

    public int getLogicalHeight() {
        return info.logicalHeight;
    }
}
