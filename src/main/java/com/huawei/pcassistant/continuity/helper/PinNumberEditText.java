/*
 * An EditText that reports backspace presses to a listener instead of deleting text.
 * onCreateInputConnection wraps the keyboard's input connection in DelKeyInputConnection. The
 * wrapper turns a one-character backward deleteSurroundingText into a DEL key-down and key-up
 * pair. sendKeyEvent then gives each DEL key-down to delKeyListener when one is set. With no
 * listener, key events and deletions go to the wrapped connection unchanged.
 */
package com.huawei.pcassistant.continuity.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class PinNumberEditText extends EditText {
    public DelKeyEventListener delKeyListener;

    public PinNumberEditText(Context context) {
        super(context);
    }

    public PinNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new DelKeyInputConnection(super.onCreateInputConnection(outAttrs));
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        delKeyListener = listener;
    }

    /**
     * 监听键盘删除键
     */
    public final class DelKeyInputConnection extends InputConnectionWrapper {

        public DelKeyInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Soft keyboards often send backspace as deleteSurroundingText(1, 0); turning it into
            // key events sends it through sendKeyEvent below. Because of &&, the key-up is sent
            // only if the key-down returned true.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down is consumed, so one backspace calls onDelKeyEvent once; the key-up
            // still goes on to the wrapped connection.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL && delKeyListener != null) {
                delKeyListener.onDelKeyEvent();
                // Returning true consumes the key, so the edit text itself is not changed.
                return true;
            }
            return super.sendKeyEvent(event);
        }
    }

    public interface DelKeyEventListener {
        void onDelKeyEvent();
    }
}
