// Stand-in for the phone's screen recorder system helper (hidden SurfaceControl access, not available off the phone): screen capture
package com.huawei.screenrecorder.activities;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class SurfaceControlEx {
    private SurfaceControlEx() {
    }

    /** No access to the display surfaces off the phone: no capture. */
    public static Bitmap screenshot(Rect sourceCrop, int width, int height, int rotation) {
        return null;
    }
}
