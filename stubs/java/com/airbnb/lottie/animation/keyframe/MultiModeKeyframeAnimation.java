// Stand-in for Lottie's point/scale/integer keyframe animations (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only), one class with a mode.
package com.airbnb.lottie.animation.keyframe;

import java.util.List;

public class MultiModeKeyframeAnimation extends BaseKeyframeAnimation {
    public final int mode;

    public MultiModeKeyframeAnimation(List keyframes, int mode) {
        super(keyframes);
        this.mode = mode;
    }
}
