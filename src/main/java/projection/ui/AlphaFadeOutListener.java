/*
 * Fades the loading root view out and then closes the screen. When the controller's fade-out view
 * animation ends, this listener stops and hides the looping Lottie view if it is still playing. It
 * then clears and hides the root view, and finishes the controller's activity unless it is already
 * finishing. The start and repeat callbacks only log.
 */
package projection.ui;

import android.view.View;
import android.view.animation.Animation;

import util.LogUtils;

/**
 * loading alpha fade out animation listener
 */
public final class AlphaFadeOutListener implements Animation.AnimationListener {
    /**
     * The controller whose views and activity are read when the fade ends.
     */
    public final ProjectionAnimationController owner;

    public AlphaFadeOutListener(ProjectionAnimationController projectionAnimationController) {
        this.owner = projectionAnimationController;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "AlphaFadeOutAnimation start.");
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "AlphaFadeOutAnimation end.");
        if (owner.cycleView != null && owner.cycleView.isAnimating()) {
            owner.cycleView.cancelAnimation();
            owner.cycleView.setVisibility(View.GONE);
        }
        if (owner.rootView != null) {
            owner.rootView.clearAnimation();
            owner.rootView.setVisibility(View.GONE);
        }

        // The isFinishing check keeps a second finish call from being made on an activity that is
        // already closing.
        if (owner.activity != null && !owner.activity.isFinishing()) {
            owner.activity.finish();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "AlphaFadeOutAnimation repeat.");
    }
}
