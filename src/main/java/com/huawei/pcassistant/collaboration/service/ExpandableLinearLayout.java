/*
 * Vertical LinearLayout whose measured height is animated between zero and the summed heights of
 * its children. A single ObjectAnimator drives animPercent from 0 to 1 over 500 ms, and each step
 * calls requestLayout so onMeasure recomputes the height. The expanded flag, set by the caller
 * before start, decides whether that progress grows or shrinks the layout.
 */
package com.huawei.pcassistant.collaboration.service;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

public class ExpandableLinearLayout extends LinearLayout {
    public boolean expanded = true;
    /**
     * Starts at 1, the animator's end value, so the layout first measures fully open or fully
     * closed depending on expanded.
     */
    public float animPercent = 1.0f;
    public ObjectAnimator animator;

    // Setter for the "mAnimPercent" property driven by the animator
    @Keep
    private void setMAnimPercent(float percent) {
        this.animPercent = percent;
        requestLayout();
    }

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setOrientation(VERTICAL);
        this.animPercent = 1.0f;
        // The starting state comes from the manager, the same flag the activity uses to set up the
        // arrow and state text.
        this.expanded = ControlPanelManager.instance.multiScreenWindowOpen;
        this.animator = ObjectAnimator.ofFloat(this, new Property<ExpandableLinearLayout, Float>(Float.class, "mAnimPercent") {
            @Override
            public Float get(ExpandableLinearLayout layout) {
                return layout.animPercent;
            }

            @Override
            public void set(ExpandableLinearLayout layout, Float value) {
                layout.setMAnimPercent(value);
            }
        }, 0.0f, 1.0f);
        this.animator.setDuration(500);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children first, so their measured heights are valid below;
        // padding and child margins are not counted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        int childrenHeight = 0;
        if (childCount > 0) {
            int sum = 0;
            for (int i = 0; i < childCount; i++) {
                sum += getChildAt(i).getMeasuredHeight();
            }
            childrenHeight = sum;
        }
        // Width is the size from the width spec, whatever its mode.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (this.expanded) {
            // For example, with children summing to 120 px and animPercent at 0.25, an expanding
            // layout is round(0.25 * 120) = 30 px tall and a collapsing one is round(120 * 0.75) =
            // 90 px.
            setMeasuredDimension(size, Math.round(this.animPercent * childrenHeight));
        } else {
            setMeasuredDimension(size, Math.round(childrenHeight * (1.0f - this.animPercent)));
        }
    }
}
