// Stand-in for Lottie's SplitDimensionPathKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only): x and y animated apart.
package com.airbnb.lottie.animation.keyframe;

import java.util.Collections;

public class SplitDimensionPathKeyframeAnimation extends BaseKeyframeAnimation {
    public final BaseKeyframeAnimation xAnimation;
    public final BaseKeyframeAnimation yAnimation;

    public SplitDimensionPathKeyframeAnimation(BaseKeyframeAnimation xAnimation, BaseKeyframeAnimation yAnimation) {
        super(Collections.emptyList());
        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        xAnimation.setProgress(progress);
        yAnimation.setProgress(progress);
    }
}
