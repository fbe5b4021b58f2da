package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * PairMessage — TLV item carrying two int values.
 * Field tags: 1 = first, 2 = second.
 *
 * Frame type constant: 0x0401 (1025).
 */
public final class PairMessage extends TlvItem {

    /**
     * first is at tag 1 and second at tag 2. IntPairMessage instead puts first at tag 127 and
     * second at tag 1.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            PairMessage obj = new PairMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.first  = p.getInt(1);
            obj.second = p.getInt(2);
            return obj;
        }
    };

    public int first;
    public int second;

    @Override
    public final int getTag() {
        return 0x0401;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, first);
        p.putInt2(2, second);
    }
}
