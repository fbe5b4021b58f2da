// Stand-in for Lottie's keyframe animation base (com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation; Lottie ships as an AAR only): holds the keyframes and a progress.
package com.airbnb.lottie.animation.keyframe;

import java.util.Collections;
import java.util.List;

import com.airbnb.lottie.value.Keyframe;

public class BaseKeyframeAnimation<K, A> {
    public final List<? extends Keyframe<K>> keyframes;
    public float progress;

    public BaseKeyframeAnimation(List<? extends Keyframe<K>> keyframes) {
        this.keyframes = keyframes == null ? Collections.emptyList() : keyframes;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }
}
