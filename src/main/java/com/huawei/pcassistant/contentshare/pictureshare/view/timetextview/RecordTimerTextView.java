/*
 * Timer text view for recording that also blinks a separate record icon. When TwinkleTask runs, it
 * resets the time text and builds a one-second animator that repeats without end. Half a second
 * later ShowIconTask shows the icon and starts that animator. Both tasks do nothing unless
 * recording is still true, so stopRecording, by clearing that flag, turns any pending step into a
 * no-op; it also hides the text and the icon.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view.timetextview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import twinkle.TwinkleAnimatorListener;
import twinkle.TwinkleUpdateListener;

public class RecordTimerTextView extends TimerTextView {
    public ValueAnimator twinkleAnimator;

    public ShowIconTask showIconTask = new ShowIconTask();

    public TwinkleTask twinkleTask = new TwinkleTask();

    /**
     * Gate checked by both tasks; stopRecording clears it.
     */
    public boolean recording;

    public ImageView recordIcon;

    public RecordTimerTextView(Context context) {
        super(context);
    }

    public RecordTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordTimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void setupTwinkleAnimator(RecordTimerTextView recorderTextView) {
        recorderTextView.resetTime();

        // A new animator replaces the field on every call; its value runs linearly from 0 to 1
        // over 1000 ms and restarts until it is cancelled.
        recorderTextView.twinkleAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        if (recorderTextView.twinkleAnimator == null) {
            Log.e("handoff:RecordTimerTextView", "mTwinkleAnimation is null");
            return;
        }

        recorderTextView.twinkleAnimator.setDuration(1000L);
        recorderTextView.twinkleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        recorderTextView.twinkleAnimator.setRepeatMode(ValueAnimator.RESTART);
        recorderTextView.twinkleAnimator
            .addListener(new TwinkleAnimatorListener(recorderTextView));
        recorderTextView.twinkleAnimator.setInterpolator(new LinearInterpolator());
        recorderTextView.twinkleAnimator
            .addUpdateListener(new TwinkleUpdateListener(recorderTextView));
    }

    public final void stopRecording() {
        Log.i("handoff:RecordTimerTextView", "stop");
        recording = false;
        Log.i("handoff:TimerTextView", "TimerText stop");
        setVisibility(GONE);
        if (twinkleAnimator != null) {
            twinkleAnimator.cancel();
        }
        if (recordIcon != null) {
            recordIcon.setVisibility(GONE);
        }
    }

    public void setRecordIconView(ImageView recordIcon) {
        this.recordIcon = recordIcon;
    }

    private class ShowIconTask implements Runnable {
        @Override
        public final void run() {
            // All three are checked again because recording may have stopped, or the icon may
            // still be unset, during the 500 ms delay.
            if (recording && recordIcon != null && twinkleAnimator != null) {
                recordIcon.setVisibility(VISIBLE);
                twinkleAnimator.start();
            }
        }
    }

    private class TwinkleTask implements Runnable {
        @Override
        public final void run() {
            if (recording) {
                setupTwinkleAnimator(RecordTimerTextView.this);
                // The icon appears 500 ms after the animator is built.
                postDelayed(showIconTask, 500);
            }
        }
    }
}
