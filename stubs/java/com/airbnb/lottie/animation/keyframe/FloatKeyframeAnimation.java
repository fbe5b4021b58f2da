// Stand-in for Lottie's FloatKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class FloatKeyframeAnimation extends BaseKeyframeAnimation {
    public FloatKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
