/*
 * Record of an app start: package name and a time that starts at 0.
 */
package model;

public final class PhonePcAppStartEntry {
    public String mPackageName;
    public long mTime = 0;

    @Override
    public final String toString() {
        return "PhonePcAppStartEntry{mPackageName='" + this.mPackageName + ", mTime=" + this.mTime + '}';
    }
}
