// Stand-in for Lottie's ColorKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class ColorKeyframeAnimation extends BaseKeyframeAnimation {
    public ColorKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
