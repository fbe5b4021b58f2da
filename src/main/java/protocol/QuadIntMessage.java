package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * QuadIntMessage — TLV item carrying four int values.
 *
 * Field layout:
 *   1 = first  (int)
 *   2 = second (int)
 *   3 = third  (int)
 *   4 = fourth (int)
 *
 * Frame type constant: 0x0901 (2305).
 */
public final class QuadIntMessage extends TlvItem {

    /**
     * Tags 1 to 4 map in order to first through fourth. writeTo uses the same mapping, so renumber
     * both sides together.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            QuadIntMessage obj = new QuadIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.first  = p.getInt(1);
            obj.second = p.getInt(2);
            obj.third  = p.getInt(3);
            obj.fourth = p.getInt(4);
            return obj;
        }
    };

    public int first;
    public int second;
    public int third;
    public int fourth;

    @Override
    public final int getTag() {
        return 0x0901;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        // Written in ascending tag order, matching the read order in FACTORY.
        p.putInt2(1, first);
        p.putInt2(2, second);
        p.putInt2(3, third);
        p.putInt2(4, fourth);
    }
}
