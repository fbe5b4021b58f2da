package anim;

/**
 * A 1x1 bitmap mesh that collapses toward a pivot. vertices holds the 2x2 corner points (x, y)
 * row by row: top-left, top-right, bottom-left, bottom-right; the animation rewrites them.
 */
public final class MeshAnim {
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float pivotX;
    public final float pivotY;
    public final float[] vertices = new float[8];

    public MeshAnim(float left, float top, float width, float height, float pivotX, float pivotY) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        vertices[0] = left;
        vertices[1] = top;
        vertices[2] = left + width;
        vertices[3] = top;
        vertices[4] = left;
        vertices[5] = top + height;
        vertices[6] = left + width;
        vertices[7] = top + height;
    }
}
