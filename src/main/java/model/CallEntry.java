/*
 * Holds two call hold values, both -1 until set, printed by toString.
 */
package model;

public final class CallEntry {
    public int mHoldingOff = -1;
    public int mHoldingOn = -1;

    @Override
    public final String toString() {
        return "CallEntry{mHoldingOn=" + this.mHoldingOn + ", mHoldingOff=" + this.mHoldingOff + '}';
    }
}
