/*
 * Plain holder of a device name with a title and subtitle; the title and subtitle start as empty
 * strings, while the name starts null.
 */
package app.handoff15;

public final class ConnectionInfo {
    public String mDeviceName;
    public String mTitle = "";
    public String mSubtitle = "";

    public ConnectionInfo() {
    }
}
