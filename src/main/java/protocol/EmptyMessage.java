package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

/**
 * EmptyMessage — TLV item with no fields.
 *
 * Frame type constant: 0x0A02 (2562).
 */
public final class EmptyMessage extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            // Reads nothing, so any CommandCodec is accepted. Each call returns a new instance.
            return new EmptyMessage();
        }
    };

    @Override
    public final int getTag() {
        // DetailMessage returns the same 0x0A02.
        return 0x0A02;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        // Empty message — no fields.
    }
}
