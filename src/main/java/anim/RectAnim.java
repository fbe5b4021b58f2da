package anim;

import android.graphics.Rect;

/**
 * A rectangle scaled about its center as an animation runs: from full size to scale, or with
 * reverse from scale up to full size. bounds holds the rectangle for the current progress.
 */
public final class RectAnim {
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float scale;
    public final boolean reverse;
    public final Rect bounds = new Rect();

    public RectAnim(float left, float top, float width, float height, float scale, boolean reverse) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.reverse = reverse;
        applyProgress(0f);
    }

    /**
     * progress runs from 0 to 1; values outside are clamped.
     */
    public final void applyProgress(float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        float factor = reverse ? scale + (1f - scale) * clamped : 1f + (scale - 1f) * clamped;
        float centerX = left + width / 2f;
        float centerY = top + height / 2f;
        float halfWidth = width * factor / 2f;
        float halfHeight = height * factor / 2f;
        bounds.set(Math.round(centerX - halfWidth), Math.round(centerY - halfHeight),
                Math.round(centerX + halfWidth), Math.round(centerY + halfHeight));
    }
}
