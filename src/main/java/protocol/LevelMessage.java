package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * LevelMessage — TLV item carrying a single int value as field 1.
 *
 * Frame type constant: 0x0503 (1283).
 */
public final class LevelMessage extends TlvItem {

    /**
     * One int at tag 1, the same layout as OffsetMessage and SingleValueMessage.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            LevelMessage obj = new LevelMessage();
            obj.value = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int value;

    @Override
    public final int getTag() {
        // Must equal the key 0x0503 under which MessageRegistry2 registers this FACTORY.
        return 0x0503;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, value);
    }
}
