package app.anim;

import android.view.animation.PathInterpolator;

/**
 * The ease used by the dialogs' fade-in animations: a cubic curve that starts quickly and settles
 * slowly (control points 0.4, 0 and 0.2, 1).
 */
public final class AnimationInterpolator extends PathInterpolator {
    public AnimationInterpolator() {
        super(0.4f, 0.0f, 0.2f, 1.0f);
    }
}
