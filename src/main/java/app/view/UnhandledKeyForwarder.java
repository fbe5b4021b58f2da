/*
 * Unhandled-key listener that forwards to a target chosen by kind. Kind 0 calls dispatchKey on an
 * UnhandledKeyCallback, and any other kind passes the view and event to HwItemTouchHelperEx.a. The
 * target must match its kind, or the cast fails.
 */
package app.view;

import android.view.KeyEvent;
import android.view.View;

import com.huawei.uikit.hwrecyclerview.widget.HwItemTouchHelperEx;

public final class UnhandledKeyForwarder implements View.OnUnhandledKeyEventListener {
    public final int kind;

    public final Object target;

    @Override
    public final boolean onUnhandledKeyEvent(View view, KeyEvent event) {
        switch (kind) {
            case 0:
                return ((ViewTags.UnhandledKeyCallback) target).dispatchKey();
            default:
                return HwItemTouchHelperEx.a((HwItemTouchHelperEx) target, view, event);
        }
    }

    public UnhandledKeyForwarder(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
