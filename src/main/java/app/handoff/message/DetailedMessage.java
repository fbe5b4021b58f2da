/*
 * Abstract holder for four shared fields (code, name, flags, label) that subclasses encode.
 */
package app.handoff.message;

import app.tlv.TlvItem;

public abstract class DetailedMessage extends TlvItem {
    public int code;
    public String name;
    public int flags;
    public String label;
}
