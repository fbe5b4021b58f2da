/*
 * Contract for an animatable value: build its keyframe animation, expose its keyframes, and report
 * whether it ever changes.
 */
package app.animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public interface AnimatableValue<K, A> {
    BaseKeyframeAnimation<K, A> createAnimation();
    List<Keyframe<K>> getKeyframes();
    boolean isStatic();
}
