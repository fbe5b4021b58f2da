/*
 * Forwards the inhale animation's start and end to InhaleAnimActivity's InhaleCallback. At the end
 * it also drops the view's screenshot, then stops and releases the sound player that onCreate
 * stored, under the MediaPlayerHolder lock.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.animation.Animation;

import app.handoff15.MediaPlayerHolder;

import util.LogUtils;

/**
 * Listener that reports the inhale animation and stops its sound at the end.
 */
public final class InhaleAnimEndListener implements Animation.AnimationListener {
    public final InhaleView.InhaleAnimCallback callback;
    public final InhaleView view;

    public InhaleAnimEndListener(final InhaleView view,
                                 final InhaleView.InhaleAnimCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    /**
     * The callback is cast to InhaleAnimActivity.InhaleCallback, so any other InhaleAnimCallback
     * fails here with ClassCastException.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        ((InhaleAnimActivity.InhaleCallback) callback).onAnimStart();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        ((InhaleAnimActivity.InhaleCallback) callback).onAnimEnd();
        // With the bitmap cleared, any later onDraw returns early and draws nothing.
        view.screenshot = null;
        MediaPlayerHolder holder = MediaPlayerHolder.getInstance();
        synchronized (holder) {
            MediaPlayer player = holder.mediaPlayer;
            if (player == null) {
                Log.w("MediaPlayUtils", "mMediaPlayer is null");
            } else {
                try {
                    if (player.isPlaying()) {
                        holder.mediaPlayer.stop();
                    } else {
                        LogUtils.checkModuleLoggable("MediaPlayUtils");
                    }
                } catch (IllegalStateException e) {
                    Log.e("MediaPlayUtils", "mMediaPlayer stop or isPlaying exception " + e.getMessage());
                } finally {
                    // The finally block releases the player even when isPlaying or stop throws.
                    // Clearing the field makes a later end log the null case instead of releasing
                    // again.
                    holder.mediaPlayer.release();
                    holder.mediaPlayer = null;
                }
            }
        }
    }
}
