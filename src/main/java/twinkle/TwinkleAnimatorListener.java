/*
 * Restores the record icon's alpha once a blink animation on a RecordTimerTextView is cancelled.
 */
package twinkle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

import com.huawei.pcassistant.contentshare.pictureshare.view.timetextview.RecordTimerTextView;

/**
 * Leaves the record icon fully drawn when the blinking stops.
 */
public final class TwinkleAnimatorListener extends AnimatorListenerAdapter {
    public final RecordTimerTextView textView;

    public TwinkleAnimatorListener(RecordTimerTextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Needed because TwinkleUpdateListener may have left the icon at alpha 0; only cancel is
        // handled here, not a normal end.
        ImageView icon = textView.recordIcon;
        if (icon != null) {
            icon.setAlpha(1.0F);
        }
    }
}
