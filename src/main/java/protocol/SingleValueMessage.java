package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * SingleValueMessage — TLV item carrying a single int value as field 1.
 *
 * Frame type constant: 0x0603 (1539).
 */
public final class SingleValueMessage extends TlvItem {

    /**
     * Same layout as OffsetMessage and LevelMessage, one int at tag 1. Only the frame type
     * separates them.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            SingleValueMessage obj = new SingleValueMessage();
            obj.value = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int value;

    @Override
    public final int getTag() {
        // Must equal the key 0x0603 under which MessageRegistry2 registers this FACTORY.
        return 0x0603;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, value);
    }
}
