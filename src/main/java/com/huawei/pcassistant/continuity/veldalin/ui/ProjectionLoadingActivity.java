/*
 * Runs the projection loading screen, a transparent full-screen activity with three Lottie views
 * and three view animations. onCreate builds a ProjectionAnimationController and registers it both
 * as VeldaLin's loadingHolder and as SelraRioViewManager's projectionListener. onResume starts the
 * start animation, the fade-in on the root view and the rotation, and sets the static animating
 * and active flags. onPause stops everything, drops the Lottie references and finishes the
 * activity. onDestroy removes the controller registrations only if they still point at this
 * instance's controller.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import projection.ui.AlphaAnimationListener;
import projection.ui.FadeInAnimatorListener;
import projection.ui.ProjectionAnimationController;

import util.LogUtils;

/**
 * Projection loading ui, showing the start, loop and end animations of projection loading.
 */
public class ProjectionLoadingActivity extends Activity {
    private static final String TAG = "VeldaLin:ProjectionLoadingActivity";

    /**
     * Static flag, true from onResume until onPause.
     */
    public static boolean animating;

    public VeldaLin projection;
    public SelraRioViewManager selraRioController;
    public View rootView;
    public View rotateLayout;

    public LottieAnimationView startView;
    public LottieAnimationView animationView;
    public LottieAnimationView endView;
    public Animation cycleAlphaAnimation;
    public Animation fadeInAnimation;
    public Animation rotateAnimation;

    /**
     * Static: true from onResume until onDestroy of the instance that last resumed, so it stays
     * true while the activity finishes after a pause.
     */
    public static boolean active;

    /**
     * Records the instance that last set active, so only its onDestroy clears the flag.
     */
    private static ProjectionLoadingActivity activeInstance;

    /**
     * Kept so onDestroy can compare identity with what is registered in VeldaLin and
     * SelraRioViewManager.
     */
    private ProjectionAnimationController loadingController;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "SetDisplaySideMode window is NULL.");
        } else {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            try {
                // The extension API may be missing on a device. Both error types are only logged,
                // and setup continues without the side mode.
                WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(layoutParams);
                layoutParamsEx.setDisplaySideMode(1);
            } catch (NoSuchMethodError | NoExtAPIException error) {
                Log.e(TAG, "Get NoSuchMethodError or NoExtAPIException.");
            }
        }

        Window oriWindow = getWindow();
        if (oriWindow == null) {
            Log.w(TAG, "window is null");
        } else {
            // The window may draw beyond the screen decorations. Together with transparent bars
            // and the layout flags below, content extends behind the status and navigation bars.
            oriWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            oriWindow.setStatusBarColor(Color.TRANSPARENT);
            oriWindow.setNavigationBarColor(Color.TRANSPARENT);
            oriWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // view to init
        rootView = View.inflate(this, R.layout.projection_loading_layout, null);
        setContentView(rootView);
        rotateLayout = findViewById(R.id.projection_rotate_layout);
        startView = findViewById(R.id.loading_projection_start);
        animationView = findViewById(R.id.loading_projection_animation);
        endView = findViewById(R.id.loading_projection_end);
        // animations view to load by id
        cycleAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.projection_cycle_alpha_animation);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.projection_fade_in_animation);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.projection_rotate_animation);

        // setting when start animation start and stop
        if (startView == null) {
            Log.e(TAG, "Fade in animation is null.");
        } else {
            FadeInAnimatorListener listener = new FadeInAnimatorListener(this);
            startView.addAnimatorListener(listener);
        }

        // The fade-in listener is attached whether or not startView exists.
        fadeInAnimation.setAnimationListener(new AlphaAnimationListener(this));

        projection = VeldaLin.getInstance(this);
        selraRioController = SelraRioViewManager.InstanceHolder.instance;
        // create loading holder, set selraRioController and projection
        ProjectionAnimationController controller =
                new ProjectionAnimationController(
                        rootView, startView, animationView, endView, ProjectionLoadingActivity.this);
        // The same controller object goes into three places. onDestroy relies on this identity to
        // clear only its own registrations.
        selraRioController.projectionListener = controller;
        projection.loadingHolder = controller;
        loadingController = controller;
    }

    @Override
    public final void onResume() {
        LogUtils.logInfo(TAG, "onResume");
        super.onResume();
        // finish when the target is already connecting
        if (projection.targetConnecting && !isFinishing()) {
            // finish does not return from onResume, so the code below still starts the animations
            // and sets the flags.
            finish();
        }
        // startView is nulled by onPause, so any later resume returns here without setting
        // animating or active.
        if (startView == null) {
            return;
        }
        startView.setVisibility(View.VISIBLE);
        startView.playAnimation();
        rootView.startAnimation(fadeInAnimation);
        rotateLayout.startAnimation(rotateAnimation);
        animating = true;
        active = true;
        // A newer instance overwrites this, which stops an older instance's onDestroy from
        // clearing active.
        activeInstance = this;
    }

    @Override
    public final void onPause() {
        LogUtils.logInfo(TAG, "onPause");
        super.onPause();
        animating = false;

        // These calls stop the fade-in and rotation view animations started in onResume.
        rootView.clearAnimation();
        rotateLayout.clearAnimation();

        if (startView != null) {
            if (startView.isAnimating()) {
                startView.cancelAnimation();
            }
            // Each Lottie animation is cancelled and its field is dropped, but the views stay in
            // the layout.
            startView = null;
        }
        if (animationView != null) {
            if (animationView.isAnimating()) {
                animationView.cancelAnimation();
            }
            animationView = null;
        }
        if (endView != null) {
            if (endView.isAnimating()) {
                endView.cancelAnimation();
            }
            endView = null;
        }

        // Pausing always ends the loading screen, so each loading pass needs a new launch.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // The identity checks below stop an older instance from clearing flags or registrations
        // that a newer instance has set.
        if (activeInstance == this) {
            active = false;
            activeInstance = null;
        }
        if (projection.loadingHolder == loadingController) {
            projection.loadingHolder = null;
        }
        if (selraRioController.projectionListener == loadingController) {
            selraRioController.projectionListener = null;
        }
    }
}
