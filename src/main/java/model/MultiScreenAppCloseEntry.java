/*
 * Record of a multi-screen app close: package name, time and status, with a toString for logging.
 */
package model;

public final class MultiScreenAppCloseEntry {
    public String mPackageName;
    public int mStatus;
    public long mTime;

    @Override
    public final String toString() {
        return "MultiScreenAppCloseEntry{mPackageName='" + this.mPackageName + ", mTime=" + this.mTime + ", mStatus=" + this.mStatus + '}';
    }
}
