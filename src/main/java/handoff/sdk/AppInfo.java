/*
 * Holds the package name of one registered app, set on construction.
 */
package handoff.sdk;

public final class AppInfo {
    public String packageName;

    public AppInfo(String pkgName) {
        this.packageName = pkgName;
    }
}
