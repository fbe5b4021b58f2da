// Stand-in for the vendor UI kit's HwItemTouchHelperEx (vendor AAR, not available here): the drag helper's key and reference-layout hooks, with no drag ever in progress.
package com.huawei.uikit.hwrecyclerview.widget;

import android.view.KeyEvent;
import android.view.View;

public class HwItemTouchHelperEx {
    /** Unhandled key hook of helper: with no item being dragged, no key is consumed. */
    public static boolean a(HwItemTouchHelperEx helper, View view, KeyEvent event) {
        return false;
    }

    /** Whether view's reference layout must be refreshed: only while it is dragged, so never. */
    public static boolean b(HwItemTouchHelperEx helper, View view) {
        return false;
    }
}
