/*
 * Stands for TLV item 12290 with no payload: CREATOR ignores its source and returns a fresh
 * instance, and writeTo adds no fields.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

/**
 * Plain message.
 */
public final class PlainMessage extends TlvItem {
    @Override
    public int getTag() {
        return 12290;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            return new PlainMessage();
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
    }
}
