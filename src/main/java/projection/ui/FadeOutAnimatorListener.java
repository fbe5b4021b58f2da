/*
 * Watches the Lottie fade-out animation that ProjectionAnimationController registers for scanning
 * state 6. Whether that animation ends or is cancelled, the controller's root view is hidden and
 * its activity is finished, so the loading screen closes either way.
 */
package projection.ui;

import android.animation.Animator;
import android.view.View;

import util.LogUtils;

/**
 * loading fadeOutAnimation listener
 */
public final class FadeOutAnimatorListener implements Animator.AnimatorListener {
    public final ProjectionAnimationController owner;

    public FadeOutAnimatorListener(ProjectionAnimationController projectionAnimationController) {
        this.owner = projectionAnimationController;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "FadeOutAnimation start.");
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "FadeOutAnimation end.");
        // rootView stays null when the controller's constructor rejected its input.
        if (owner.rootView != null) {
            owner.rootView.setVisibility(View.GONE);
        }

        // isFinishing keeps finish from being called again when the activity is already closing,
        // for example if both cancel and end are delivered.
        if (owner.activity != null && !owner.activity.isFinishing()) {
            LogUtils.logInfo(ProjectionAnimationController.TAG, "Finish loading activity");
            owner.activity.finish();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "FadeOutAnimation cancel.");
        // Same teardown as onAnimationEnd, so a cancelled fade-out still leaves no visible loading
        // view.
        if (owner.rootView != null) {
            owner.rootView.setVisibility(View.GONE);
        }

        if (owner.activity != null && !owner.activity.isFinishing()) {
            LogUtils.logInfo(ProjectionAnimationController.TAG, "Finish loading activity");
            owner.activity.finish();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        LogUtils.logInfo(ProjectionAnimationController.TAG, "FadeOutAnimation repeat.");
    }
}
