// Stand-in for Lottie's LottieAnimationView (Lottie AAR not served as a jar here): keeps the animation it is given (lottie_rawRes / lottie_fileName) and plays a plain placeholder through its LottieDrawable.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    /** The drawable that shows the animation. */
    private final LottieDrawable lottieDrawable = new LottieDrawable();

    /** The animation this view was given: a raw resource id or an asset file name. */
    private int mAnimationResId;
    private String mAnimationName;

    public LottieAnimationView(Context context) {
        super(context);
        setImageDrawable(lottieDrawable);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageDrawable(lottieDrawable);
        boolean autoPlay = false;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("lottie_rawRes".equals(name)) {
                    mAnimationResId = attrs.getAttributeResourceValue(i, 0);
                } else if ("lottie_fileName".equals(name)) {
                    mAnimationName = attrs.getAttributeValue(i);
                } else if ("lottie_loop".equals(name) && attrs.getAttributeBooleanValue(i, false)) {
                    setRepeatCount(ValueAnimator.INFINITE);
                } else if ("lottie_autoPlay".equals(name)) {
                    autoPlay = attrs.getAttributeBooleanValue(i, false);
                }
            }
        }
        if (autoPlay) {
            playAnimation();
        }
    }

    /** Plays the animation from its start. */
    public void playAnimation() {
        lottieDrawable.animator.start();
    }

    /** Stops the animation where it is; listeners get onAnimationCancel and onAnimationEnd. */
    public void cancelAnimation() {
        lottieDrawable.animator.cancel();
    }

    /** Whether the animation is playing. */
    public boolean isAnimating() {
        return lottieDrawable.animator.isRunning();
    }

    public void setRepeatCount(int count) {
        lottieDrawable.animator.setRepeatCount(count);
    }

    public long getDuration() {
        return lottieDrawable.animator.getDuration();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        lottieDrawable.animator.addListener(listener);
    }

    public void removeAllAnimatorListeners() {
        lottieDrawable.animator.removeAllListeners();
    }

    @Override
    public String toString() {
        return super.toString() + "{animation=" + (mAnimationName != null ? mAnimationName : mAnimationResId) + "}";
    }
}
