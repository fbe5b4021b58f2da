/*
 * An EditText that wraps its input connection so that deletes from a soft keyboard reach the PIN
 * layout. A single-character backward delete becomes delete key down and up events. When a
 * listener is set, a delete key down calls deleteLastCode on the PinCodeInputLayout reached
 * through that listener instead of editing the field. Other keys and deletes go to the wrapped
 * connection.
 */
package com.huawei.pcassistant.adapter.connectnotify.showview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import handoff.callbacks.CallbackDispatcher;

public class PinNumberEditText extends EditText {
    /**
     * Must be a CallbackDispatcher whose target is a PinCodeInputLayout, because sendKeyEvent
     * casts it to both.
     */
    public DelKeyEventListener delKeyEventListener;

    public PinNumberEditText(Context context) {
        super(context);
    }

    public PinNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinNumberEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        DelKeyInputConnection delKeyInputConnection = new DelKeyInputConnection(connection);

        return delKeyInputConnection;
    }

    public void setDelKeyEventListener(DelKeyEventListener delKeyEventListener) {
        this.delKeyEventListener = delKeyEventListener;
    }

    public interface DelKeyEventListener {
    }

    public interface InputListener extends DelKeyEventListener {
    }

    public final class DelKeyInputConnection extends InputConnectionWrapper {
        /**
         * 构造函数，相当于创建InputConnectionWrapper包装InputConnection
         *
         * @param target       InputConnection
         */
        public DelKeyInputConnection(InputConnection target) {
            // Passing true makes the wrapper mutable, so its target connection can be replaced
            // later.
            super(target, true);
        }

        /*
         * 删除光标前一个字符时，改为发送删除键的按下和抬起事件
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0) {
                // Both events go through this class's sendKeyEvent, so the down event reaches
                // deleteLastCode and the up event passes through.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        /*
         * 删除键按下且设置了监听器时，删除最后一位验证码，其他按键交给默认处理
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (delKeyEventListener != null) {
                            ((PinCodeInputLayout) ((CallbackDispatcher) delKeyEventListener).target)
                                .deleteLastCode();
                            // Returns true to consume the key, so the field itself is not edited.
                            return true;
                        }
                    }
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
