/*
 * Bundles the animatable parts of a layer transform: anchor point, position, scale, rotation,
 * skew, skew angle, and three opacity values. Every part is final except the dirty flag. The
 * no-argument constructor leaves every part null, so readers must handle null components.
 * createContent returns null, so this model adds no drawable content of its own.
 */
package app.animation;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.g_2;

import contents.Content;
import models.ContentModel;
import nodes.ViewTreeNode;

public final class TransformAnimatableContent implements ContentModel {
    public final ViewTreeNode anchorPoint;
    public final FloatKeyframes opacity;
    public boolean dirty = false;

    /**
     * Typed only as AnimatableValue, so it can be a SplitDimensionPathValue with separate axes,
     * whose getKeyframes throws.
     */
    public final AnimatableValue<PointF, PointF> position;
    public final FloatKeyframes rotation;
    public final FloatKeyframes skewAngle;
    /**
     * Scale and skew use AnimatableValueSource, so the animation built depends on the mode given
     * at construction.
     */
    public final AnimatableValueSource skew;

    public final AnimatableValueSource scale;
    public final FloatKeyframes startOpacity;
    public final FloatKeyframes endOpacity;

    public TransformAnimatableContent() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public TransformAnimatableContent(ViewTreeNode anchorPoint, AnimatableValue<PointF, PointF> position,
                                      AnimatableValueSource scale, FloatKeyframes rotation,
                                      AnimatableValueSource skew, FloatKeyframes skewAngle, FloatKeyframes opacity,
                                      FloatKeyframes startOpacity, FloatKeyframes endOpacity) {
        this.anchorPoint = anchorPoint;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.opacity = opacity;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
    }



    @Override
    public Content createContent(LottieDrawable lottieDrawable, g_2 composition, com.airbnb.lottie.model.layer.a_2 layer) {
        return null;
    }
}
