/*
 * Tag-only TLV item 0x2902 with no fields. writeTo writes nothing and CREATOR returns a fresh
 * instance without reading the parcel, so receiving the tag is the whole message.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class EmptyMessage2 extends TlvItem {
    @Override
    public final int getTag() {
        return 0x2902;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            return new EmptyMessage2();
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
    }
}
