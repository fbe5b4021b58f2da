/*
 * Clears the anchor's showing flag when its popup closes, so BubblePopup.show() can display it
 * again.
 */
package app.bubble.popup;

import bubble.BubbleAnchor;
import android.widget.PopupWindow;

public final class BubbleDismissListener implements PopupWindow.OnDismissListener {
    public final BubbleAnchor qrbObject;

    public BubbleDismissListener(BubbleAnchor qrbObject) {
        this.qrbObject = qrbObject;
    }

    @Override
    public final void onDismiss() {
        this.qrbObject.showing = false;
    }
}
