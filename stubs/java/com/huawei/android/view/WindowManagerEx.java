// Stand-in for the vendor framework class com.huawei.android.view.WindowManagerEx (not available off the phone): vendor window layout extras (flags and side-display mode), which a stock window ignores.
package com.huawei.android.view;

import android.view.WindowInsets;
import android.view.WindowManager;

public class WindowManagerEx {
    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams params;

        public int hwFlags;

        public int displaySideMode;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            this.params = params;
        }

        public void addHwFlags(int flags) {
            hwFlags |= flags;
        }

        public void setDisplaySideMode(int mode) {
            displaySideMode = mode;
        }

        /** The curved side region in the insets; null as this display has none. */
        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            return null;
        }
    }
}
