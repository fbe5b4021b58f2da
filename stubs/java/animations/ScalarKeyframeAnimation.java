// Stand-in for Lottie's ScalarKeyframeAnimation (com.airbnb.lottie.animation.keyframe; Lottie ships as an AAR only).
package animations;

import java.util.List;

public class ScalarKeyframeAnimation extends BaseKeyframeAnimation {
    public ScalarKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
