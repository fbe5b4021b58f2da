// Stand-in for the vendor framework class com.huawei.android.view.DragEventEx (not available off the phone): builds drag events through the platform's hidden DragEvent.obtain.
package com.huawei.android.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;

public class DragEventEx {
    public static DragEvent obtain(int action, float x, float y, Object localState, ClipDescription description,
            ClipData data, boolean result) {
        return DragEvent.obtain(action, x, y, 0f, 0f, 0, localState, description, data, null, null, result);
    }
}
