// Stand-in for the vendor framework class com.huawei.android.app.WindowManagerEx (not available off the phone): cross-display drag and drop, the phone-operate listener and the focus window's freeze; keeps the listeners and the state handed in.
package com.huawei.android.app;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.os.RemoteException;
import android.view.DisplayInfo;
import android.view.DragEvent;

public class WindowManagerEx {
    public static volatile HwMultiDisplayDragListenerEx dragListener;
    public static volatile HwMultiDisplayBitmapDragListenerEx bitmapDragListener;
    public static volatile HwMultiDisplayPhoneOperateListenerEx phoneOperateListener;
    /** Whether the focus window is frozen (kept from the last update). */
    public static volatile boolean focusWindowFreezed;

    public static void registerDragListenerForMultiDisplay(HwMultiDisplayDragListenerEx listener) {
        dragListener = listener;
    }

    public static void registerBitmapDragListenerForMultiDisplay(HwMultiDisplayBitmapDragListenerEx listener) {
        bitmapDragListener = listener;
    }

    public static void unregisterDragListenerForMultiDisplay() {
        dragListener = null;
    }

    public static void unregisterBitmapDragListenerForMultiDisplay() {
        bitmapDragListener = null;
    }

    public static void registerPhoneOperateListenerForHwMultiDisplay(HwMultiDisplayPhoneOperateListenerEx listener) {
        phoneOperateListener = listener;
    }

    public static void unregisterPhoneOperateListenerForHwMultiDisplay() {
        phoneOperateListener = null;
    }

    public static void updateFocusWindowFreezed(Boolean freezed) {
        focusWindowFreezed = freezed;
    }

    /** Hands a drag event to another display; there is none here. */
    public static void notifyDragAndDropForMultiDisplay(float x, float y, int displayId, DragEvent event) {
    }

    /** Asks whether the view under the event accepts a drop; no view on another display does. */
    public static void isViewDroppableForMultiDisplay(int displayId, DragEvent event,
            HwMultiDisplayDroppableListenerEx listener) {
        if (listener != null && event != null) {
            listener.onDroppableResult(event.getX(), event.getY(), false);
        }
    }

    /** Fills the current (type 1) size of a display from the display manager; left unchanged for an unknown display. */
    public static void getDisplaySize(int type, int displayId, Point size) throws RemoteException {
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(displayId);
        if (info != null && size != null) {
            size.set(info.logicalWidth, info.logicalHeight);
        }
    }
}
