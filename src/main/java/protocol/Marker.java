/*
 * Defines a tag-0x0802 item with no fields: writeTo emits nothing, and PARSER returns a new empty
 * instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class Marker extends TlvItem {

    @Override
    public int getTag() {
        return 0x0802;
    }

    @Override
    public void writeTo(CommandCodec dest) {
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            return new Marker();
        }
    };
}
