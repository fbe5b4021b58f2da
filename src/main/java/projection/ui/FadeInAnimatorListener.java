/*
 * Moves the loading activity from its start view to a looping animation once the fade-in animator
 * finishes. On end it hides the start view, shows the activity's animation view and plays it with
 * infinite repeats. On cancel it hides the start view and drops the activity's animation view
 * reference. Start and repeat only log.
 */
package projection.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionLoadingActivity;

import util.LogUtils;

public final class FadeInAnimatorListener implements Animator.AnimatorListener {
    public final ProjectionLoadingActivity activity;

    public FadeInAnimatorListener(ProjectionLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Fade in animation cancel.");
        if (activity.startView == null) {
            Log.e("VeldaLin:ProjectionLoadingActivity", "Fade in animation is null.");
            return;
        }
        activity.startView.setVisibility(View.GONE);
        // Android calls onAnimationEnd after onAnimationCancel, and with animationView cleared
        // that end call returns early, so the loop is not started after a cancel.
        activity.animationView = null;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Fade in animation end.");
        if (activity.animationView == null || activity.startView == null) {
            return;
        }
        activity.startView.setVisibility(View.GONE);
        activity.animationView.setVisibility(View.VISIBLE);
        // INFINITE keeps the loop running until something cancels it.
        activity.animationView.setRepeatCount(ValueAnimator.INFINITE);
        activity.animationView.playAnimation();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Fade in animation repeat.");
    }

    @Override
    public void onAnimationStart(Animator animator) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Fade in animation start.");
    }
}
