/*
 * Builds a delayed alpha fade from 0 to 1 for a view, and a global-layout listener that can start
 * it once layout happens. The animator is returned unstarted, so the caller either starts it or
 * hands it to StartOnLayoutListener.
 */
package app.handoff.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

import app.anim.AnimationInterpolator;
import util.LogUtils;

public final class FadeInAnimator {
    /**
     * Create fade in animation for view.
     *
     * @param view The view which will be run fade in animation.
     *
     * @return The ValueAnimator object.
     */
    public static ValueAnimator createFadeInAnimator(View view) {
        LogUtils.checkModuleLoggable("AnimationEffects");
        // Alpha is zeroed at once, so the view stays hidden from this call until the animator
        // starts and during its 50 ms start delay.
        view.setAlpha(0f);
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setInterpolator(new AnimationInterpolator());
        animator.setDuration(300L);
        animator.setStartDelay(50L);
        return animator;
    }

    public static final class StartOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public ValueAnimator animator;

        public StartOnLayoutListener(ValueAnimator animator) {
            this.animator = animator;
        }

        @Override
        public final void onGlobalLayout() {
            // isStarted is already true during the start delay, so extra layout passes in that
            // time do not restart the fade.
            if (animator != null && !animator.isStarted()) {
                LogUtils.checkModuleLoggable("AnimationEffects");
                animator.start();
            }
        }
    }
}
