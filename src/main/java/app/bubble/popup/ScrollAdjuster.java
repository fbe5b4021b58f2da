/*
 * Runnable that checks whether the survey content overflows its scroll view. If it does not,
 * scrolling is turned off and the scrollbar hidden; if it does, the scrollbar is bound to the
 * scroll view. It reads view heights, so it needs layout to have happened first.
 */
package app.bubble.popup;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.huawei.qrb.action.QSurveyActivity;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;

public final class ScrollAdjuster implements Runnable {
    public final QSurveyActivity activity;

    /**
     * ScrollAdjuster
     *
     * @param activity activity
     */
    public ScrollAdjuster(final QSurveyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int scrollHeight = this.activity.scrollView.getHeight();
        int minHeight =
                (int)
                                TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 66, displayMetrics)
                        + this.activity.headerView.getHeight();
        // Example at density 3: 198 (66dp) + 150 header + 1200 content = 1548 > 1500 scroll
        // height, so the scrollbar is bound.
        boolean haveToBind =
                (minHeight + this.activity.contentLayout.getMeasuredHeight() > scrollHeight);
        if (!haveToBind) {
            this.activity.scrollView.setScrollEnable(false);
            this.activity.scrollbarView.setVisibility(View.GONE);
        } else {
            HwScrollbarHelper.bindScrollView(this.activity.scrollView, this.activity.scrollbarView);
        }
    }
}
