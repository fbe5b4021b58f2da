/*
 * Builds a tip bubble popup for an anchor view and places it beside that view. show checks the
 * BubbleAnchor, inflates the bubble layout, sets the text of the first action, measures the
 * bubble, wraps it in a non-clipping, focusable PopupWindow, marks the anchor as showing and posts
 * a BubbleShowTask on the anchor view. showAbove and showBelow set the arrow direction, take the
 * horizontal offset from computeXOffset, pick a vertical offset and call showAsDropDown. They rely
 * on the context, displayMetrics, bubbleLayout and popupWindow fields that show sets first.
 * DismissHandler dismisses the popup when it receives message 1.
 */
package app.bubble.popup;

import bubble.BubbleAnchor;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.uikit.phone.hwbubblelayout.widget.HwBubbleLayout;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import app.norviria.NavigationBarUtil;
import app.norviria.NorviRiaLogger;
import app.trigger2.IdRes;
import app.trigger2.LayoutRes;

public final class BubblePopup {
    public HwBubbleLayout bubbleLayout;

    public PopupWindow popupWindow;

    public Context context = null;

    /**
     * Measured width and height of the bubble, in that order, replaced on each successful show.
     */
    public int[] popupSize = new int[2];

    public DisplayMetrics displayMetrics;

    /**
     * Returns early after logging if the anchor is already showing, the context or anchor
     * reference is missing, the view is null or INVISIBLE, or the first action is null. It also
     * returns if the inflated view is not an HwBubbleLayout, or if no text can be resolved for the
     * bubble. A GONE view passes the visibility check.
     */
    public final void show(BubbleAnchor qrbObject) {
        NorviRiaLogger.logInfo("BubbleAction", "enter show()");
        if (qrbObject.showing) {
            NorviRiaLogger.logInfo("BubbleAction", "QRBObject is null or bubble is showing.");
            return;
        }
        Context qrbContext = qrbObject.context;
        // An anchorType of 0 counts as having no anchor reference, even if anchorRef is set.
        if (qrbContext != null && (qrbObject.anchorType == 0 ? null : qrbObject.anchorRef) != null) {
            this.context = qrbContext;
            View anchorView = (qrbObject.anchorType == 0 ? null : qrbObject.anchorRef).get();
            if (anchorView == null || anchorView.getVisibility() == View.INVISIBLE) {
                NorviRiaLogger.logInfo("BubbleAction", "view is null or invisible.");
                return;
            }
            if (qrbObject.actions.get(0) == null) {
                NorviRiaLogger.logInfo("BubbleAction", "QRBObject's actions  is null.");
                return;
            }
            this.displayMetrics = this.context.getResources().getDisplayMetrics();
            View bubbleLayoutView = LayoutInflater.from(this.context).inflate(LayoutRes.bubblelayout, null);
            if (bubbleLayoutView == null || !(bubbleLayoutView instanceof HwBubbleLayout)) {
                return;
            }
            this.bubbleLayout = (HwBubbleLayout) bubbleLayoutView;
            PopupWindow qrbPopupWindow = null;
            String showTips = null;
            boolean tipsFound = true;

            // A non-zero text resource id wins; only an id of 0 falls back to the action's literal
            // text.
            int tipId = qrbObject.actions.get(0).textResId;
            if (tipId != 0) {
                try {
                    showTips = this.context.getResources().getString(tipId);
                } catch (Resources.NotFoundException e) {
                    NorviRiaLogger.logInfo("BubbleAction", "Resources.NotFoundException.");
                    // A missing resource leaves qrbPopupWindow null, so show logs and returns
                    // below without showing anything.
                    tipsFound = false;
                }

            } else {
                showTips = qrbObject.actions.get(0).text;
            }

            if (tipsFound) {
                if (AppLogger.isNullOrEmpty(showTips)) {
                    NorviRiaLogger.logInfo("BubbleAction", "bubble view text is null, param is error");
                } else {
                    TextView bubbleTextview = this.bubbleLayout.findViewById(IdRes.show_tips);
                    bubbleTextview.setText(showTips);
                    float tipsLength = bubbleTextview.getPaint().measureText(showTips);
                    // Caps the text at the screen width minus 44dp. With widthPixels 1080 and
                    // density 3, maximum is 1080 - 132 = 948, so text measuring 1000px gets a max
                    // width of 948 and wraps.
                    float maximum = this.displayMetrics.widthPixels - TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, this.displayMetrics);
                    if (tipsLength >= maximum) {
                        bubbleTextview.setMaxWidth((int) maximum);
                    }
                    // UNSPECIFIED specs let the bubble report its natural size, which then becomes
                    // the popup window's fixed size.
                    this.bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int[] tempSize = new int[]{this.bubbleLayout.getMeasuredWidth(), this.bubbleLayout.getMeasuredHeight()};
                    this.popupSize = tempSize;
                    this.bubbleLayout.setArrowPositionCenter(true);
                    qrbPopupWindow = new PopupWindow(this.bubbleLayout, tempSize[0], tempSize[1], true);
                    // Without clipping the window may extend past the screen edges, so the offsets
                    // computed later are not adjusted by the platform.
                    qrbPopupWindow.setClippingEnabled(false);
                    qrbPopupWindow.setOnDismissListener(new BubbleDismissListener(qrbObject));
                }
            }
            this.popupWindow = qrbPopupWindow;
            if (qrbPopupWindow == null) {
                NorviRiaLogger.logInfo("BubbleAction", "popupWindow is null.");
                return;
            }

            // the listener of popupWindow (click event)
            this.bubbleLayout.setOnClickListener(new BubbleClickListener(this, qrbObject));

            // Set before posting, so further show calls on the same anchor return at the first
            // check.
            qrbObject.showing = true;

            // Posting runs the show step on the anchor's UI thread after pending layout, when its
            // size and position are available.
            anchorView.post(new BubbleShowTask(this, qrbObject, anchorView));
            return;
        }
        NorviRiaLogger.logInfo("BubbleAction", "QRBObject context or view is null.");
    }

    /**
     * Returns the x offset from the anchor's left edge for showAsDropDown. A popup no wider than
     * the anchor is centered: anchor 300, popup 200 gives 50. Otherwise the result keeps the popup
     * at least 6dp from the screen edge on the anchor's side, and the arrow may be moved off
     * center.
     */
    public final int computeXOffset(View anchorView, int screenWidth, int viewCenterX) {
        int viewWidth = anchorView.getWidth();
        int popupWindowWidth = this.popupWindow.getWidth();
        int xOff = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, this.displayMetrics);
        int difValue = popupWindowWidth - viewWidth;
        // Half of the amount by which the popup is wider than the anchor, i.e. how far it
        // overhangs each side when centered.
        int tempOff = difValue / 2;
        if (popupWindowWidth <= viewWidth) {
            return (viewWidth - popupWindowWidth) / 2;
        }
        // Inset for the rounded corner: (2 - √2) * 2 ≈ 1.17 times the radius, so a radius of 24
        // gives 28.
        int cornerOff = (int) ((2 - Math.sqrt(2)) * 2 * this.bubbleLayout.getBubbleRadius());
        int arrowPaddingOff = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11F, this.displayMetrics);
        // Anchors whose center lies left of mid-screen are checked against the left edge, the
        // others against the right edge.
        int windowShort = screenWidth / 2;
        int arrowStartPosition;
        if (viewCenterX < windowShort) {
            arrowStartPosition = viewCenterX - viewWidth / 2;
            if (tempOff > arrowStartPosition) {
                this.bubbleLayout.setArrowPositionCenter(false);
                this.bubbleLayout.setArrowStartLocation(1);
                this.bubbleLayout
                        .setArrowPosition(viewWidth / 2 + arrowStartPosition - arrowPaddingOff - cornerOff);
            }
        } else {
            int spacingRight = screenWidth - viewCenterX;
            if (spacingRight - viewWidth / 2 < tempOff) {
                this.bubbleLayout.setArrowPositionCenter(false);
                this.bubbleLayout.setArrowStartLocation(2);
                this.bubbleLayout
                        .setArrowPosition(spacingRight - cornerOff - arrowPaddingOff);
            }
        }

        int popupWindowXOff;
        if (viewCenterX < windowShort) {
            int spacing = viewCenterX - viewWidth / 2;
            if (tempOff >= spacing) {
                // Pins the popup 6dp from the left edge. Screen 1080, anchor center 100 and width
                // 100 give spacing 50; with popup 400, tempOff 150 ≥ 50, and at density 3 the
                // result is -(50 - 18) = -32, putting the popup's left at 18.
                popupWindowXOff = -(spacing - xOff);
            } else {
                // Left edge the popup would have if centered; if it comes closer than xOff to the
                // screen, the centered offset is pushed right by the shortfall.
                int spacingTemp = viewCenterX - popupWindowWidth / 2;
                if (spacingTemp < xOff) {
                    popupWindowXOff = xOff - spacingTemp + (-difValue / 2);
                } else {
                    popupWindowXOff = -difValue / 2;
                }
            }
        } else {
            int spacingRight = screenWidth - viewCenterX;
            if (tempOff >= spacingRight - viewWidth / 2) {
                // Moves the popup left until its right edge lies xOff inside the screen's right
                // edge, up to integer rounding.
                popupWindowXOff = -difValue / 2 - (popupWindowWidth / 2 - spacingRight) - xOff;
            } else {
                int spacingTemp = spacingRight - popupWindowWidth / 2;
                if (spacingTemp < xOff) {
                    popupWindowXOff = -difValue / 2 - (xOff - spacingTemp);
                } else {
                    popupWindowXOff = -difValue / 2;
                }
            }
        }

        NorviRiaLogger.logInfo("BubbleAction", TextHelper.concatStringInt("popupWindow's xOff : ", popupWindowXOff));
        return popupWindowXOff;
    }

    /**
     * With offset 0 showAsDropDown places the popup just under the anchor, used when popup and
     * anchor heights together are below screenHeight; otherwise the popup is raised by its own
     * height.
     */
    public final void showAbove(View anchorView, int screenWidth, int screenHeight, int viewCenterX) {
        NorviRiaLogger.logInfo("BubbleAction", "set Arrow is top");
        this.bubbleLayout.setArrowDirection(com.huawei.uikit.hwbubblelayout.widget.HwBubbleLayout.ArrowDirection.TOP);
        int xOffset = computeXOffset(anchorView, screenWidth, viewCenterX);
        int popupWindowHeight = this.popupWindow.getHeight();
        int viewHeight = anchorView.getHeight();
        NorviRiaLogger.logInfo("BubbleAction",
                "popupHeight :" + popupWindowHeight + ", viewHeight :" + viewHeight);
        int yOffset;
        // Settings.Secure.getInt returns 0 when the setting is absent, so only a value of exactly
        // 1 skips the extra lift by the navigation bar height.
        if (viewHeight >= screenHeight && Settings.Secure.getInt(this.context.getContentResolver(),
                "secure_gesture_navigation", 0) != 1) {
            yOffset = -(popupWindowHeight + NavigationBarUtil.getNavigationBarHeight(this.context));
        } else if (popupWindowHeight + viewHeight < screenHeight) {
            yOffset = 0;
        } else {
            yOffset = -popupWindowHeight;
        }
        NorviRiaLogger.logInfo("BubbleAction", TextHelper.concatStringInt("popupWindow is Bottom, popupWindow's yOff : ", yOffset));
        this.popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * Raising by popup height plus anchor height puts the popup's bottom at the anchor's top when
     * both fit in screenHeight.
     */
    public final void showBelow(View anchorView, int screenWidth, int screenHeight, int viewCenterX, int viewCenterY) {
        NorviRiaLogger.logInfo("BubbleAction", "set Arrow is bottom");
        this.bubbleLayout.setArrowDirection(com.huawei.uikit.hwbubblelayout.widget.HwBubbleLayout.ArrowDirection.BOTTOM);
        int xOffset = computeXOffset(anchorView, screenWidth, viewCenterX);
        // get the view's height and popupWindow's height
        int popupWindowHeight = this.popupWindow.getHeight();
        int viewHeight = anchorView.getHeight();
        NorviRiaLogger.logInfo("BubbleAction",
                "popupHeight :" + popupWindowHeight + ", viewHeight :" + viewHeight);
        int yOffset;
        if (viewHeight >= screenHeight
                && this.context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // viewCenterY - viewHeight / 2 + viewHeight is the anchor's bottom, so the lift is
            // that bottom minus the status and navigation bar heights; only the status bar is
            // subtracted in the fallback below.
            yOffset = -(viewHeight + viewCenterY - viewHeight / 2 - NavigationBarUtil.getStatusBarHeight(this.context)
                    - NavigationBarUtil.getNavigationBarHeight(this.context));
        } else if (popupWindowHeight + viewHeight < screenHeight) {
            yOffset = -(popupWindowHeight + viewHeight);
        } else {
            yOffset = -(viewHeight + viewCenterY - viewHeight / 2 - NavigationBarUtil.getStatusBarHeight(this.context));
        }
        NorviRiaLogger.logInfo("BubbleAction", TextHelper.concatStringInt("popupWindow is Top, popupWindow's yOff : ", yOffset));
        this.popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * Handles messages on the given looper, reading the outer popupWindow when a message arrives,
     * so show must have created it; other message codes, or a popup already hidden, are ignored.
     */
    public final class DismissHandler extends Handler {
        public DismissHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message.what == 1 && popupWindow.isShowing()) {
                NorviRiaLogger.logInfo("BubbleAction", "receive message to dismiss bubble");
                popupWindow.dismiss();
            }
        }
    }
}
