/*
 * Holds a key and string data with a secure flag; each new instance starts marked valid.
 */
package app.handoff.model;

public final class ClipTransferInfo {
    public String data;
    public String key;
    public boolean secure;
    public boolean valid;

    public ClipTransferInfo(String key, String data, boolean secure) {
        this.key = key;
        this.data = data;
        this.valid = true;
        this.secure = secure;
    }
}
