/*
 * Listens to an alpha view animation on the loading activity and, when it ends, starts the
 * activity's cycleAlphaAnimation on its rootView; start and repeat events are only logged.
 */
package projection.ui;

import android.view.animation.Animation;

import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionLoadingActivity;

import util.LogUtils;

public final class AlphaAnimationListener implements Animation.AnimationListener {
    public final ProjectionLoadingActivity activity;

    public AlphaAnimationListener(ProjectionLoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Alpha animation end.");
        // rootView may be null, and the follow-up animation is then skipped. Starting it here
        // chains the two animations one after the other.
        if (activity.rootView != null) {
            activity.rootView.startAnimation(activity.cycleAlphaAnimation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Alpha animation repeat.");
    }

    @Override
    public void onAnimationStart(Animation animation) {
        LogUtils.logInfo("VeldaLin:ProjectionLoadingActivity", "Alpha animation start.");
    }
}
