/*
 * TLV message with tag 9987 that has no fields: writeTo writes nothing, and CREATOR returns a new
 * instance without reading the codec.
 */
package app.proto.messages;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class EmptyMessage extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            return new EmptyMessage();
        }
    };

    @Override
    public final int getTag() {
        return 9987;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {}
}
