/*
 * Float keyframe list, stored as type 0, whose animation is a scalar keyframe animation. It has no
 * cast receiver, so the channel methods throw UnsupportedOperationException.
 */
package app.animation;

import animations.BaseKeyframeAnimation;
import animations.ScalarKeyframeAnimation;
import keyframes.Keyframe;

import java.util.List;

public final class FloatKeyframes extends BaseKeyframeList {
    public FloatKeyframes(List<Keyframe<Float>> list) {
        super(list, 0);
    }


    @Override
    public BaseKeyframeAnimation<Float, Float> createAnimation() {
        return new ScalarKeyframeAnimation((List) this.value);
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
