// Stand-in for Lottie's GradientColorKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class GradientColorKeyframeAnimation extends BaseKeyframeAnimation {
    public GradientColorKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
