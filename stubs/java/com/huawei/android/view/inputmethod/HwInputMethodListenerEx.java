// Stand-in for the vendor framework class com.huawei.android.view.inputmethod.HwInputMethodListenerEx (not available off the phone): the input-method listener the app registers, wrapping its own listener object; the system's input event (a run plays it) goes to that object's method of the same name.
package com.huawei.android.view.inputmethod;

public class HwInputMethodListenerEx {
    /** The app's listener object, as handed in. */
    public final Object listener;

    public HwInputMethodListenerEx(Object listener) {
        this.listener = listener;
    }

    /** A text field takes the input (on any display). */
    public void onStartInput() {
        try {
            listener.getClass().getMethod("onStartInput").invoke(listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("onStartInput", e);
        }
    }
}
