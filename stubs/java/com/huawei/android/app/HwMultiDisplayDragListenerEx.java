// Stand-in for the vendor framework class com.huawei.android.app.HwMultiDisplayDragListenerEx (not available off the phone): told when a drag starts across displays.
package com.huawei.android.app;

import android.content.ClipData;

public abstract class HwMultiDisplayDragListenerEx {
    public abstract void onDragStart(ClipData data);
}
