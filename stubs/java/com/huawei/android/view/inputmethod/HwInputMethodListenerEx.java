// Stand-in for the vendor framework class com.huawei.android.view.inputmethod.HwInputMethodListenerEx (not available off the phone): the input-method listener the app registers, wrapping its own listener object; the system's input events (a run plays them) go to that object's method of the same name.
package com.huawei.android.view.inputmethod;

import android.view.inputmethod.CursorAnchorInfo;

public class HwInputMethodListenerEx {
    /** The app's listener object, as handed in. */
    public final Object listener;

    public HwInputMethodListenerEx(Object listener) {
        this.listener = listener;
    }

    /** A text field takes the input (on any display). */
    public void onStartInput() {
        call("onStartInput", new Class<?>[0]);
    }

    public void onShowInputRequested() {
        call("onShowInputRequested", new Class<?>[0]);
    }

    public void onUpdateCursorAnchorInfo(CursorAnchorInfo info) {
        call("onUpdateCursorAnchorInfo", new Class<?>[] {CursorAnchorInfo.class}, info);
    }

    public void onFinishInput() {
        call("onFinishInput", new Class<?>[0]);
    }

    private void call(String name, Class<?>[] types, Object... args) {
        try {
            listener.getClass().getMethod(name, types).invoke(listener, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
