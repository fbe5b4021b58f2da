package twinkle;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import com.huawei.pcassistant.contentshare.pictureshare.view.timetextview.RecordTimerTextView;

/**
 * Blinks the record icon: shown for the first half of each one-second cycle, hidden for the second.
 */
public final class TwinkleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final RecordTimerTextView textView;

    public TwinkleUpdateListener(RecordTimerTextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ImageView icon = textView.recordIcon;
        if (icon == null) {
            return;
        }
        float value = (Float) animation.getAnimatedValue();
        icon.setAlpha(value < 0.5F ? 1.0F : 0.0F);
    }
}
