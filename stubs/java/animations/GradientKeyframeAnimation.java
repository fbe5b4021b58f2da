// Stand-in for Lottie's GradientKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package animations;

import java.util.List;

public class GradientKeyframeAnimation extends BaseKeyframeAnimation {
    public GradientKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
