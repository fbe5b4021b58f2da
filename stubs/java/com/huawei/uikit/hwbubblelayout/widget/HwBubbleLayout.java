// Stand-in for the vendor UI kit's HwBubbleLayout (vendor AAR, not available here): a FrameLayout keeping the bubble's arrow direction and placement and its corner radius.
package com.huawei.uikit.hwbubblelayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class HwBubbleLayout extends FrameLayout {
    public enum ArrowDirection {
        TOP,
        BOTTOM
    }

    private static final float DEFAULT_RADIUS_DP = 16f;

    private ArrowDirection mArrowDirection = ArrowDirection.BOTTOM;
    private boolean mArrowPositionCenter = true;
    private int mArrowStartLocation;
    private int mArrowPosition;
    private final int mBubbleRadius;

    public HwBubbleLayout(Context context) {
        this(context, null);
    }

    public HwBubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBubbleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS_DP,
                context.getResources().getDisplayMetrics());
    }

    public void setArrowDirection(ArrowDirection direction) {
        mArrowDirection = direction;
        invalidate();
    }

    /** Whether the arrow sits at the middle of the bubble's edge. */
    public void setArrowPositionCenter(boolean center) {
        mArrowPositionCenter = center;
        invalidate();
    }

    /** The edge the arrow position is measured from: 1 the start edge, 2 the end edge. */
    public void setArrowStartLocation(int location) {
        mArrowStartLocation = location;
        invalidate();
    }

    /** The arrow's distance in px from the edge set by setArrowStartLocation. */
    public void setArrowPosition(int position) {
        mArrowPosition = position;
        invalidate();
    }

    /** The bubble's corner radius in px. */
    public int getBubbleRadius() {
        return mBubbleRadius;
    }
}
