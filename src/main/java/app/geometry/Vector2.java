/*
 * Mutable pair of float coordinates with public fields and no behaviour.
 */
package app.geometry;

public final class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
