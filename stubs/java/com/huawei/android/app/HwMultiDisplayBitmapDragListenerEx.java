// Stand-in for the vendor framework class com.huawei.android.app.HwMultiDisplayBitmapDragListenerEx (not available off the phone): told the drag shadow when a drag starts across displays.
package com.huawei.android.app;

import android.graphics.Bitmap;

public abstract class HwMultiDisplayBitmapDragListenerEx {
    public abstract void onDragStart(Bitmap bitmap);
}
