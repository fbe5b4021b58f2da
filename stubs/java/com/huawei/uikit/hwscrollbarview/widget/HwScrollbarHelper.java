// Stand-in for the vendor UI kit's HwScrollbarHelper (vendor AAR, not available here): binds a scroll view to an HwScrollbarView that then shows its scroll position.
package com.huawei.uikit.hwscrollbarview.widget;

import android.widget.ScrollView;

public final class HwScrollbarHelper {
    private HwScrollbarHelper() {
    }

    /** The scroll view's own bar is hidden and scrollbarView follows its scrolling. */
    public static boolean bindScrollView(ScrollView scrollView, HwScrollbarView scrollbarView) {
        if (scrollView == null || scrollbarView == null) {
            return false;
        }
        scrollbarView.mScrollView = scrollView;
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrollbarView.invalidate());
        scrollbarView.invalidate();
        return true;
    }
}
