/*
 * Plain data holder for one task window: package name, task and display ids, bounds as
 * left/top/right/bottom, orientation, and visibility, floating, app-lock and resizeable flags,
 * with a toString for logging.
 */
package app.multiwindow;

public final class MultiWindowInfo {

    public String packageName;
    public int taskId;
    public int displayId;
    public int top;
    public int left;
    public int bottom;
    public int right;
    public int orientation;
    public boolean isVisible;
    public boolean isFloatWindow;
    public boolean isAppLock;
    public boolean isResizeable;

    @Override
    public String toString() {
        // The printed prefix is not the class name, so searching the logs needs the label used in
        // this string.
        return "HwPcMultiCastWindow{taskId = " + taskId
                + ", packageName = " + packageName
                + ", displayId = " + displayId
                + ", left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom
                + ", isFloatWindow = " + isFloatWindow + ", isVisible = " + isVisible
                + ", orientation = " + orientation + ", isResizeable = " + isResizeable + ", isAppLock = " + isAppLock + '}';
    }
}
