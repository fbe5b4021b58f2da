/*
 * Places a prepared bubble when the anchor view's queue runs this task. It reads the anchor's
 * centre on screen, picks showBelow() or showAbove() from the first action's location, then
 * schedules an automatic dismissal. It depends on BubblePopup.show() having set the popup window
 * and the display metrics.
 */
package app.bubble.popup;

import bubble.BubbleAnchor;
import android.os.Handler;
import android.view.View;

import com.huawei.qrb.api.QRBAction;

import app.norviria.NorviRiaLogger;

public final class BubbleShowTask implements Runnable {
    public final BubblePopup bubble;

    public final BubbleAnchor qrbObject;

    public final View anchorView;

    public BubbleShowTask(BubblePopup bubble, BubbleAnchor qrbObject, View view) {
        this.bubble = bubble;
        this.qrbObject = qrbObject;
        this.anchorView = view;
    }

    @Override
    public final void run() {
        QRBAction.Location bubbleLocation = this.qrbObject.actions.get(0).location;
        int[] position = new int[2];
        this.anchorView.getLocationOnScreen(position);
        int viewWidth = this.anchorView.getWidth();
        int viewHeight = this.anchorView.getHeight();
        // Centre in screen pixels: an anchor 200 wide and 80 high at (40, 1500) gives (140, 1540).
        int viewCenterX = viewWidth / 2 + position[0];
        int viewCenterY = viewHeight / 2 + position[1];
        NorviRiaLogger.logInfo("BubbleAction", "viewCenterX: " + viewCenterX + ", viewCenterY : " + viewCenterY);
        int screenWidth = this.bubble.displayMetrics.widthPixels;
        int screenHeight = this.bubble.displayMetrics.heightPixels;
        NorviRiaLogger.logInfo("BubbleAction", "screenWidth: " + screenWidth + ", screenHeight : " + screenHeight);
        switch (bubbleLocation) {
            case AUTO:
                // AUTO compares the centre with half the screen height. An anchor centred in the
                // lower half gets the arrow-down bubble above it; otherwise it gets the arrow-up
                // bubble below it.
                if (viewCenterY >= screenHeight / 2) {
                    NorviRiaLogger.logInfo("BubbleAction", "Arrow is bottom");
                    this.bubble.showBelow(this.anchorView, screenWidth, screenHeight, viewCenterX, viewCenterY);
                    break;
                } else {
                    NorviRiaLogger.logInfo("BubbleAction", "Arrow is top");
                    this.bubble.showAbove(this.anchorView, screenWidth, screenHeight, viewCenterX);
                    break;
                }
            case TOP:
                this.bubble.showBelow(this.anchorView, screenWidth, screenHeight, viewCenterX, viewCenterY);
                break;
            case BOTTOM:
                this.bubble.showAbove(this.anchorView, screenWidth, screenHeight, viewCenterX);
                break;
            default:
                NorviRiaLogger.logInfo("BubbleAction", "bubbleLocation mismatch, popupWindow not show");
                break;
        }
        // The dismissal is scheduled even when no location matched, and DismissHandler acts only
        // on a showing popup. Sending through the new handler makes it the message's target, so
        // message 1 reaches DismissHandler on the anchor's looper.
        Handler dismissHandler = this.anchorView.getHandler();
        if (dismissHandler != null) {
            this.bubble.new DismissHandler(dismissHandler.getLooper())
                    .sendMessageDelayed(dismissHandler.obtainMessage(1), 5000L);
        }
    }
}
