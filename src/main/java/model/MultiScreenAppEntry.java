/*
 * Record pairing a package name with a window count that starts at 0.
 */
package model;

public final class MultiScreenAppEntry {
    public String mPackageName;
    public int mWindowNum = 0;

    @Override
    public final String toString() {
        return "MultiScreenAppEntry{mWindowNum=" + this.mWindowNum + ", mPackageName=" + this.mPackageName + '}';
    }
}
