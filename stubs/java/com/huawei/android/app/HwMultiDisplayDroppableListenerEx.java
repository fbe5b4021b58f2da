// Stand-in for the vendor framework class com.huawei.android.app.HwMultiDisplayDroppableListenerEx (not available off the phone): told whether a point accepts a drop.
package com.huawei.android.app;

public abstract class HwMultiDisplayDroppableListenerEx {
    public abstract void onDroppableResult(float posX, float posY, boolean droppable);
}
