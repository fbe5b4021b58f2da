// Stand-in for the vendor framework class com.huawei.android.view.inputmethod.InputMethodManagerEx (not available off the phone): keeps the input-method listener registered and the text typed on a peer that is handed to the phone's input method.
package com.huawei.android.view.inputmethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InputMethodManagerEx {
    /** The registered listener; null when none is. */
    public static volatile HwInputMethodListenerEx inputMethodListener;

    /** Text handed to the input method to commit, in order. */
    public static final List<String> receivedContent = new CopyOnWriteArrayList<>();

    /** Text handed to the input method as composing, in order. */
    public static final List<String> receivedComposingText = new CopyOnWriteArrayList<>();

    public static void registerInputMethodListener(HwInputMethodListenerEx listener) {
        inputMethodListener = listener;
    }

    public static void onReceivedComposingText(String text) {
        receivedComposingText.add(text);
    }

    public static void onReceivedInputContent(String text) {
        receivedContent.add(text);
    }

    public static void unregisterInputMethodListener() {
        inputMethodListener = null;
    }
}
