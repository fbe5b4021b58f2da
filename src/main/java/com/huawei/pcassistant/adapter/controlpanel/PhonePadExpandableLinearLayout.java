/*
 * A vertical LinearLayout whose measured height is the children's total height scaled by
 * heightPercent. heightAnimator drives that value through the animHeightPercent property from 0 to
 * 1 over 500 ms. Each frame stores the value and requests a layout, and onMeasure then grows the
 * height when expanded or shrinks it when collapsed.
 */
package com.huawei.pcassistant.adapter.controlpanel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.LinearLayout;

public class PhonePadExpandableLinearLayout extends LinearLayout {

    /**
     * Picks the direction in onMeasure: true uses heightPercent, false uses 1 - heightPercent.
     */
    public boolean expanded;

    public float heightPercent;

    public ObjectAnimator heightAnimator;

    public PhonePadExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public PhonePadExpandableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhonePadExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        expanded = true;
        // Starts fully expanded, so the first measure gives the full content height.
        heightPercent = 1.0F;
        setOrientation(VERTICAL);

        // A Property object lets the animator avoid reflective setter lookup; set goes through
        // setAnimHeightPercent, so each frame triggers a relayout.
        heightAnimator = ObjectAnimator.ofFloat(this,
                new Property<PhonePadExpandableLinearLayout, Float>(Float.class, "animHeightPercent") {
                    @Override
                    public Float get(PhonePadExpandableLinearLayout layout) {
                        return layout.heightPercent;
                    }

                    @Override
                    public void set(PhonePadExpandableLinearLayout layout, Float value) {
                        layout.setAnimHeightPercent(value);
                    }
                }, 0.0F, 1.0F);
        heightAnimator.setDuration(500L);
    }

    private void setAnimHeightPercent(float percent) {
        heightPercent = percent;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sums the children's measured heights from super.onMeasure, without margins or padding.
        // Example: children of 40 and 60 px with heightPercent 0.25 give 25 px when expanded and
        // 75 px when collapsed.
        int layoutHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            layoutHeight += getChildAt(i).getMeasuredHeight();
        }
        // The width is taken directly from the spec size, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (expanded) {
            setMeasuredDimension(width, Math.round(layoutHeight * heightPercent));
        } else {
            setMeasuredDimension(width, Math.round(layoutHeight * (1.0F - heightPercent)));
        }
    }
}
