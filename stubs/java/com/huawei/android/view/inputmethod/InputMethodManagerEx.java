// Stand-in for the vendor framework class com.huawei.android.view.inputmethod.InputMethodManagerEx (not available off the phone): hands text typed on a peer to the phone's input method; none takes it here.
package com.huawei.android.view.inputmethod;

public class InputMethodManagerEx {
    public static void onReceivedComposingText(String text) {
    }

    public static void onReceivedInputContent(String text) {
    }

    public static void unregisterInputMethodListener() {
    }
}
