package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * IntMessage — TLV item carrying a single int value as field 1.
 *
 * Frame type constant: 0x0182 (386).
 */
public final class IntMessage extends TlvItem {

    /**
     * Decodes one int from tag 1. Any CommandCodec other than a TlvParcel fails the cast.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntMessage obj = new IntMessage();
            obj.value = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int value;

    @Override
    public final int getTag() {
        return 0x0182;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        // Tag 1 here must match the getInt(1) in FACTORY.
        p.putInt2(1, value);
    }
}
