// Stand-in for Lottie's ShapeKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class ShapeKeyframeAnimation extends BaseKeyframeAnimation {
    public ShapeKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
