/*
 * Keyframe list that picks its animation class from an integer mode fixed at construction. The
 * one-argument constructor reads each keyframe's start and end as gradient colors. When their stop
 * counts differ, it replaces that keyframe in the caller's list with one whose two ends are
 * resampled onto a shared set of positions, and it fixes the mode at 1. createAnimation switches
 * on mode to wrap the stored list. The cast channel methods inherited from the base class all
 * throw.
 */
package app.animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.MultiModeKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.ShapeKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

public final class AnimatableValueSource extends BaseKeyframeList {
    /**
     * Read only by createAnimation: 0 color, 1 multi-mode with 0, 2 path, 3 and 4 multi-mode with
     * 1 and 2, 5 shape, and any other value gradient color.
     */
    public final int mode;


    /**
     * Changes the given list in place, so the list must be writable. Each element is cast to
     * Keyframe and its values to GradientColor, so other types throw ClassCastException.
     */
    public AnimatableValueSource(List keyframes) {
        super(keyframes, 0);
        this.mode = 1;
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe keyframe = (Keyframe) keyframes.get(i);

            GradientColor startData = (GradientColor) keyframe.startValue;
            GradientColor endData = (GradientColor) keyframe.endValue;

            // A keyframe with a null start or end is written back unchanged.
            if (!(startData == null || endData == null)) {

                // Resample both ends onto the merged, de-duplicated positions.
                if (startData.getPositions().length != endData.getPositions().length) {
                    float[] sumArray = new float[startData.getPositions().length + endData.getPositions().length];
                    System.arraycopy(startData.getPositions(), 0, sumArray, 0, startData.getPositions().length);
                    System.arraycopy(endData.getPositions(), 0, sumArray, startData.getPositions().length, endData.getPositions().length);
                    Arrays.sort(sumArray);
                    // NaN compares unequal to every float, so the first sorted position is always
                    // kept. For example, [0, 0.5, 1] and [0, 1] sort to [0, 0, 0.5, 1, 1] and
                    // compact to [0, 0.5, 1], with tmp 3.
                    float previous = Float.NaN;
                    int tmp = 0;
                    for (int j = 0; j < sumArray.length; j++) {
                        if (sumArray[j] != previous) {
                            sumArray[tmp] = sumArray[j];
                            tmp++;
                            previous = sumArray[j];
                        }
                    }
                    float[] copyOfRange = Arrays.copyOfRange(sumArray, 0, tmp);

                    GradientColor resampledStart = startData.copyWithPositions(copyOfRange);
                    GradientColor resampledEnd = endData.copyWithPositions(copyOfRange);
                    // The new keyframe is built from only the two resampled values.
                    keyframe = new Keyframe<>(resampledStart, resampledEnd);


                }
            }

            keyframes.set(i, keyframe);
        }
    }

    /**
     * Stores the list without inspecting it and takes the mode from the caller.
     */
    public AnimatableValueSource(List keyframes, int manner) {
        super(keyframes, 0);
        this.mode = manner;
    }


    public final ShapeKeyframeAnimation createShapeAnimation() {
        return new ShapeKeyframeAnimation((List) this.value);
    }

    @Override
    public final BaseKeyframeAnimation createAnimation() {
        switch (this.mode) {
            case 0:
                return new ColorKeyframeAnimation((List) this.value);
            case 1:
                return new MultiModeKeyframeAnimation((List) this.value, 0);
            case 2:
                return new PathKeyframeAnimation((List) this.value);
            case 3:
                return new MultiModeKeyframeAnimation((List) this.value, 1);
            case 4:
                return new MultiModeKeyframeAnimation((List) this.value, 2);
            case 5:
                return createShapeAnimation();
            default:
                // Reached for mode 6 and for any other value outside 0 to 5, including negatives.
                return new GradientColorKeyframeAnimation((List) this.value);
        }
    }

    // Keyframe values have no cast channel.
    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendFrame(short cmdCode, byte[] data) {
        throw new UnsupportedOperationException();
    }
}
