/*
 * Drives the loading screen's exit when VeldaLin reports a scanning state. The constructor stores
 * the root view, three Lottie views and the activity, and loads a fade-out view animation whose
 * AlphaFadeOutListener hides the views and finishes the activity when it ends. handleScanningState
 * first detaches this holder and the SelraRio projection listener. It then either fades the root
 * out over 350 ms (state 7), or stops whichever Lottie view is playing and plays the fade-out
 * Lottie along with the root fade (state 6). It returns how long the exit animation lasts, or 0
 * when nothing starts.
 */
package projection.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff2.TextHelper;
import util.LogUtils;

/**
 * wireless projection loading animation controller
 */
public final class ProjectionAnimationController implements VeldaLin.ProjectionLoadingHolder {
    public static final String TAG = TextHelper.appendSimpleName(ProjectionAnimationController.class,
            TextHelper.startBuilder("VeldaLin:"));

    /**
     * Shared with AlphaFadeOutListener, which reads rootView, cycleView and activity when the root
     * fade ends.
     */
    public volatile View rootView;

    public volatile LottieAnimationView fadeInView;

    public volatile LottieAnimationView cycleView;

    public volatile LottieAnimationView fadeOutView;

    public volatile Activity activity;

    public Animation fadeOutAnimation;

    /**
     * init
     *
     * @param rootView root view
     * @param fadeInAnimation first animation
     * @param cycleAnimation cycle loading animation
     * @param fadeOutAnimation final animation
     * @param activity sync ui for destroy activity
     */
    public ProjectionAnimationController(View rootView,
        LottieAnimationView fadeInAnimation, LottieAnimationView cycleAnimation,
        LottieAnimationView fadeOutAnimation, Activity activity) {
        // Any missing argument leaves every field unset and no fade-out animation loaded.
        if (rootView == null || activity == null) {
            Log.e(TAG, "Input view or activity is invalid.");
            return;
        }
        if (fadeInAnimation == null || cycleAnimation == null || fadeOutAnimation == null) {
            Log.e(TAG, "Input animation is null.");
            return;
        }
        this.rootView = rootView;
        this.fadeInView = fadeInAnimation;
        this.cycleView = cycleAnimation;
        this.fadeOutView = fadeOutAnimation;
        this.activity = activity;
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this.activity,
            R.anim.projection_fade_out_animation);
        this.fadeOutAnimation.setAnimationListener(new AlphaFadeOutListener(this));
    }

    @Override
    public long handleScanningState(int state) {
        TextHelper.logDebugStringInt("onScanningStateChange, state: ", state, TAG);
        // Both references are cleared before the switch, for every state including unknown ones.
        if (activity != null) {
            VeldaLin.getInstance(activity).loadingHolder = null;
            SelraRioViewManager.InstanceHolder.instance.projectionListener = null;
        }
        long duration = 0L;
        switch (state) {
            case 7:
                rootView.clearAnimation();
                // The duration is fixed at 350 ms here and the same 350 is returned, so the caller
                // gets the length the root fade actually runs.
                fadeOutAnimation.setDuration(350L);
                rootView.startAnimation(fadeOutAnimation);
                duration = 350L;
                break;
            case 6:
                // State 6 attaches the finishing listener to the fade-out view. It then stops
                // whichever Lottie view reports isAnimating() and plays the fade-out view together with the
                // root fade.
                if (fadeOutView == null) {
                    LogUtils.logInfo(TAG, "Fade out animation is null.");
                } else {
                    fadeOutView.addAnimatorListener(new FadeOutAnimatorListener(this));
                }
                // The fade-in view is checked first, so if both views report isAnimating() only
                // the fade-in branch runs.
                if (fadeInView != null && fadeInView.isAnimating()) {
                    LogUtils.logInfo(TAG, "FadeInAnimation is animating.");
                    fadeInView.cancelAnimation();
                    fadeInView.setVisibility(View.GONE);
                    rootView.clearAnimation();
                    // Here the root fade keeps whatever duration it already has, and the returned
                    // value is the fade-out Lottie's duration instead.
                    rootView.startAnimation(fadeOutAnimation);
                    fadeOutView.setVisibility(View.VISIBLE);
                    fadeOutView.playAnimation();
                    duration = fadeOutView.getDuration();
                } else if (cycleView != null && cycleView.isAnimating()) {
                    LogUtils.logInfo(TAG, "CycleAnimation is animating.");
                    cycleView.cancelAnimation();
                    cycleView.removeAllAnimatorListeners();
                    cycleView.setVisibility(View.GONE);
                    rootView.clearAnimation();
                    rootView.startAnimation(fadeOutAnimation);
                    fadeOutView.setVisibility(View.VISIBLE);
                    fadeOutView.playAnimation();
                    duration = fadeOutView.getDuration();
                } else {
                    // If neither view reports isAnimating(), nothing plays and 0 is returned.
                    Log.w(TAG, "Unknown animation state.");
                }
                break;
            default:
                Log.w(TAG, "Unknown state.");
        }
        return duration;
    }
}
