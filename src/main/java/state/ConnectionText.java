/*
 * Single shared name and address pair, both reset to empty strings by clear().
 */
package state;

public final class ConnectionText {
    public String name = "";
    public String address = "";

    public static final class ConnectionTextHolder {
        public static final ConnectionText INSTANCE = new ConnectionText();
    }

    public final void clear() {
        name = "";
        address = "";
    }
}
