/*
 * Drives a combined fade and scale-up of a view from an animator's fraction. Alpha goes from 0 to
 * 1 and scale from 0.85 to 1. When a caller has set pivotPending, the update at fraction 0 also
 * shifts the pivot once.
 */
package app.handoff.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import util.LogUtils;

public final class PivotScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final Context context;
    public boolean pivotPending;

    public PivotScaleUpdateListener(View view, Context context) {
        this.view = view;
        this.context = context;
        pivotPending = false;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float value = animation.getAnimatedFraction();
        LogUtils.checkModuleLoggable("AnimationEffects");
        // Shift the pivot once, at the start of the animation.
        if (value == 0f && pivotPending) {
            // dp are turned into pixels with rounding. At density 2, 120 dp gives 240.5, which the
            // int cast makes 240 px to the right, and 80 dp gives 160 px upward.
            float toRight = context.getResources().getDisplayMetrics().density * 120f + 0.5f;
            float toDown = context.getResources().getDisplayMetrics().density * 80f + 0.5f;
            float endX = view.getPivotX() + (int)toRight;
            float endY = view.getPivotY() - (int)toDown;
            view.setPivotX(endX);
            view.setPivotY(endY);
            pivotPending = false;
        }
        view.setAlpha(0f + 1f * value);
        // Scale is linear in the fraction: 0 gives 0.85, 0.5 gives 0.925 and 1 gives 1.
        float scale = 0.85f + (1f - 0.85f) * value;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
