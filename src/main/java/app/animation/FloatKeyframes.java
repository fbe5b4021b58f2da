/*
 * Wraps float keyframes so the base class can expose them and test them for being static. Pairs of
 * these supply the x and y axes of the split-dimension path value.
 */
package app.animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

/**
 * Float keyframe list, type 0, animated by FloatKeyframeAnimation.
 */
public final class FloatKeyframes extends BaseKeyframeList {
    /**
     * The list is stored by reference, so later changes to it show up in the keyframes and
     * animations.
     */
    public FloatKeyframes(List<Keyframe<Float>> list) {
        super(list, 0);
    }


    @Override
    public BaseKeyframeAnimation<Float, Float> createAnimation() {
        // Each call builds a new animation over the same shared list.
        return new FloatKeyframeAnimation((List) this.value);
    }

    // Keyframe values have no cast channel.
    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendFrame(short cmdCode, byte[] data) {
        throw new UnsupportedOperationException();
    }
}
