package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * ValueMessage — TLV item carrying a numeric value as field 1.
 *
 * Frame type constant: 0x0202 (514).
 */
public final class ValueMessage extends TlvItem {

    /**
     * One int at tag 1.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ValueMessage obj = new ValueMessage();
            obj.value = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int value;

    @Override
    public final int getTag() {
        // Must equal the key 0x0202 under which MessageRegistry2 registers this FACTORY.
        return 0x0202;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, value);
    }
}
