package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * IntPairMessage — TLV item carrying two int values.
 * Field tags: 127 = first, 1 = second.
 *
 * Frame type constant: 0x0301 (769).
 */
public final class IntPairMessage extends TlvItem {

    /**
     * Reads first from tag 127 and second from tag 1. writeTo uses the same pairing, so change
     * both sides together.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntPairMessage obj = new IntPairMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.first  = p.getInt(127);
            obj.second = p.getInt(1);
            return obj;
        }
    };

    public int first;
    public int second;

    @Override
    public final int getTag() {
        // SummaryMessage returns the same 0x0301, so this tag alone does not tell the two classes
        // apart.
        return 0x0301;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, first);
        p.putInt2(1, second);
    }
}
