package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * OffsetMessage — TLV item carrying a single int value as field 1.
 *
 * Frame type constant: 0x0403 (1027).
 */
public final class OffsetMessage extends TlvItem {

    /**
     * One int at tag 1, the same layout as SingleValueMessage and LevelMessage.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            OffsetMessage obj = new OffsetMessage();
            obj.value = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int value;

    @Override
    public final int getTag() {
        // Must equal the key 0x0403 under which MessageRegistry2 registers this FACTORY.
        return 0x0403;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, value);
    }
}
