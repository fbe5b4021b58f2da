/*
 * Pre-draw listener that waits for the detect view's buttons to be laid out. It then chooses
 * between the single-line button row and the wrapped layout with the large buttons, and gives the
 * two buttons that will be shown the same text size. The choice is made once, because onPreDraw
 * removes the listener from leftButton's view tree observer before returning.
 */
package handoff6;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.huawei.pcassistant.R;

import util.LogUtils;

public final class TextSizeSyncListener
            implements ViewTreeObserver.OnPreDrawListener {
        public final LinearLayout wrapLayout;

        public final ConstraintLayout singleLineLayout;

        public final PhoneConnectDetectView detectView;

        public TextSizeSyncListener(PhoneConnectDetectView detectView,
                             LinearLayout wrapLayout,
                             ConstraintLayout singleLineLayout) {
            this.detectView = detectView;
            this.wrapLayout = wrapLayout;
            this.singleLineLayout = singleLineLayout;
        }

        @Override
        public final boolean onPreDraw() {
            // If either small button has a line count other than one, whether wrapped or still
            // empty, the wrapped layout replaces the single-line one and the large buttons get
            // their labels.
            if (detectView.leftButton.getLineCount() != 1 ||
                    detectView.clickButton.getLineCount() != 1) {
                wrapLayout.setVisibility(View.VISIBLE);
                singleLineLayout.setVisibility(View.GONE);
                detectView.largeCancelButton.setText(R.string.button_cancel);
                detectView.largeConnectButton.setText(R.string.button_connect);
                // Both buttons take the smaller of their sizes, set in pixels because getTextSize
                // returns pixels. For example, 42px and 36px both become 36px.
                if (detectView.largeConnectButton.getTextSize() !=
                        detectView.largeCancelButton.getTextSize()) {
                    float minTextSize = Math.min(detectView.largeCancelButton.getTextSize(),
                            detectView.largeConnectButton.getTextSize());
                    LogUtils.logInfo("handoff-PhoneConnectDetectView-phone",
                            "Set mLargeConnectBtn text size to: " + minTextSize);
                    detectView.largeConnectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                    detectView.largeCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                }
            } else {
                if (detectView.leftButton.getTextSize() != detectView.clickButton.getTextSize()) {
                    float minTextSize = Math.min(detectView.leftButton.getTextSize(),
                            detectView.clickButton.getTextSize());
                    LogUtils.logInfo("handoff-PhoneConnectDetectView-phone",
                            "Set mBtnLeft text size to: " + minTextSize);
                    detectView.leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                    detectView.clickButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                }
            }
            detectView.leftButton.getViewTreeObserver().removeOnPreDrawListener(this);
            // Returning true lets the current frame draw with the new visibility and sizes.
            return true;
        }
    }
