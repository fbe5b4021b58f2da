/*
 * Base for values that write themselves into a parcel and are rebuilt through a Creator.
 */
package app.tlv;

public abstract class TlvItem {
    public int getTag() {
        return 0;
    }
    public abstract void writeTo(CommandCodec encoder);
    public static interface Creator<T extends TlvItem> {
        public abstract T create(CommandCodec codec);
    }
}
