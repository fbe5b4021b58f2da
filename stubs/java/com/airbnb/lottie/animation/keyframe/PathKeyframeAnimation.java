// Stand-in for Lottie's PathKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class PathKeyframeAnimation extends BaseKeyframeAnimation {
    public PathKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
