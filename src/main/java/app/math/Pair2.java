/*
 * Mutable holder of two public ints; first is explicitly zero, and second takes the default zero.
 */
package app.math;

public final class Pair2 {
    public int first = 0;

    public int second;
}
