// Stand-in for the vendor framework class com.huawei.android.app.HwMultiDisplayPhoneOperateListenerEx (not available off the phone): the listener the app registers for the user operating the phone's own display during multi-display, wrapping its own listener object.
package com.huawei.android.app;

public class HwMultiDisplayPhoneOperateListenerEx {
    /** The app's listener object, as handed in. */
    public final Object listener;

    public HwMultiDisplayPhoneOperateListenerEx(Object listener) {
        this.listener = listener;
    }
}
