/*
 * Mutable holder of two public int fields, both defaulting to zero.
 */
package app.math;

public final class Bounds {
    public int first;

    public int second;
}
