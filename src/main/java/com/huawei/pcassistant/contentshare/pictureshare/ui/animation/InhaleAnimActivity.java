/*
 * Shows a full-screen, one-second inhale animation of a screenshot held by the shared
 * CrossingAnimManager, plays a short system sound, then closes. onCreate claims the manager by
 * setting its running flag under the manager's lock, and only the claiming instance later calls
 * finishAnim, either at once when no usable screenshot exists or from onDestroy. InhaleCallback
 * closes the activity when the animation ends, and onStop closes it when it leaves the foreground.
 * Every finish call applies the same exit transition.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

import app.handoff15.MediaPlayerHolder;
import app.handoff15.NotchUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.huawei.pcassistant.R;

import util.LogUtils;

/**
 * Activity that displays the inhale animation.
 */
public class InhaleAnimActivity extends Activity {
    public InhaleView inhaleView;

    public AnimCallback callback = new AnimCallback();

    /**
     * True only while this instance holds the manager's running flag. It gates each finishAnim
     * call so that a second instance never resets an animation it did not claim.
     */
    private boolean claimed;

    /**
     * Has no members of its own. An instance is registered as the manager's listener in onCreate.
     */
    public static final class AnimCallback implements CrossingAnimManager.CrossingAnimListener {
    }

    /**
     * Reacts to the start and the end of the inhale animation.
     */
    public final class InhaleCallback implements InhaleView.InhaleAnimCallback {
        void onAnimStart() {
            LogUtils.logInfo("anim-InhaleAnimActivity", "anim start !");
        }

        /**
         * The isFinishing check keeps finish from running twice when onStop has already closed the
         * activity before the animation ends.
         */
        void onAnimEnd() {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public final void finish() {
        super.finish();
        // Passing 0 gives the next activity no enter animation, while this activity leaves with
        // R.anim.end_animation.
        this.overridePendingTransition(0, R.anim.end_animation);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchUtils.applyDisplaySideMode(getWindow());
        Window window = getWindow();
        final View decorView = window.getDecorView();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // Lets the content extend into a display cutout on the short edges, so the screenshot can
        // cover the whole screen with the bars hidden.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        /* Our animation will use this as a source bitmap. */
        CrossingAnimManager manager = CrossingAnimManager.getInstance();
        Bitmap screenshot;
        // The check and the set happen under one lock so that only one of two concurrent instances
        // can claim the manager. The other gets a null screenshot and finishes below without
        // touching the manager.
        synchronized (manager) {
            screenshot = null;
            if (manager.running) {
                Log.w("anim-CrossingAnim", "onAnimStart is run");
            } else {
                manager.running = true;
                claimed = true;
                screenshot = manager.screenshot;
            }
        }
        // A recycled bitmap can no longer be drawn, so it is handled like a missing one.
        if (screenshot == null || screenshot.isRecycled()) {
            Log.w("anim-InhaleAnimActivity", "InhaleAnimActivity screenshot is null " + this.hashCode());
            if (claimed) {
                // Cleared before finishAnim so that onDestroy, which runs after this finish, does
                // not reset the manager a second time.
                claimed = false;
                CrossingAnimManager.getInstance().finishAnim();
            }
            this.finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        inhaleView = new InhaleView(this, screenshot);
        inhaleView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(inhaleView);
        this.setContentView(layout);
        CrossingAnimManager animManager = CrossingAnimManager.getInstance();
        AnimCallback listener = callback;
        // Uses the manager's lock, the same lock that guards running and screenshot above.
        synchronized (animManager) {
            animManager.listener = listener;
        }

        // start the inhale animation and its sound unless one is already running
        InhaleView view = inhaleView;
        InhaleView.InhaleAnimCallback animCallback = new InhaleCallback();
        Animation current = view.getAnimation();
        // Starting again while an animation is still running would restart it and play the sound
        // twice.
        if (current == null || current.hasEnded()) {
            Animation inhaleAnimation = new InhaleView.InhaleAnimation(new InhaleViewRef(view));
            inhaleAnimation.setDuration(1000L);
            // When the animation ends, this listener calls InhaleCallback, which then finishes the
            // activity.
            inhaleAnimation.setAnimationListener(new InhaleAnimEndListener(view, animCallback));
            view.startAnimation(inhaleAnimation);
            MediaPlayerHolder holder = MediaPlayerHolder.getInstance();
            Context context = view.getContext();
            synchronized (holder) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                try {
                    builder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
                    MediaPlayer player = MediaPlayer.create(context, R.raw.sent, builder.build(), 1);
                    // Stored even when null, so the holder always refers to the player from the
                    // latest attempt.
                    holder.mediaPlayer = player;
                    // MediaPlayer.create returns null when it fails. That case only logs, and the
                    // animation runs without sound.
                    if (player != null && !player.isPlaying()) {
                        holder.mediaPlayer.start();
                    } else {
                        Log.w("MediaPlayUtils", "start : MediaPlayer create error");
                    }
                } catch (IllegalStateException e) {
                    Log.e("MediaPlayUtils", "mMediaPlayer start or isPlaying exception :" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.e("MediaPlayUtils", "builder setLegacyStreamType exception :" + e.getMessage());
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Resets the manager when this instance claimed the animation, even if it never reached its
        // end. finishAnim only logs when nothing is running.
        if (claimed) {
            CrossingAnimManager.getInstance().finishAnim();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // An activity that is already finishing, for example after the animation ended, is not
        // finished again.
        if (!this.isFinishing()) {
            this.finish(); // dismiss the animation when user leaves
        }
    }
}
