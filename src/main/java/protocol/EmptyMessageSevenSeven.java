/*
 * Defines a field-less TLV item with tag 770. FACTORY returns a new instance without reading the
 * codec, and writeTo adds nothing to it.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class EmptyMessageSevenSeven extends TlvItem {

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            return new EmptyMessageSevenSeven();
        }
    };

    @Override
    public final int getTag() {
        return 770;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
    }
}
