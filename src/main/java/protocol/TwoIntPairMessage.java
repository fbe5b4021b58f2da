/*
 * Holds two ints, first under field 1 and second under field 2, and FACTORY fills a new instance
 * from those fields.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TwoIntPairMessage extends TlvItem {

    public int first;
    public int second;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            TwoIntPairMessage msg = new TwoIntPairMessage();
            // Each number here must equal the one writeTo uses for the same member. Swapping 1 and
            // 2 on only one side would exchange first and second after a round trip.
            TlvParcel parcel = (TlvParcel) codec;
            msg.first = parcel.getInt(1);
            msg.second = parcel.getInt(2);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 5122;
    }

    // Both values are written, under fields 1 and 2.
    @Override
    public final void writeTo(CommandCodec codec) {
        ((TlvParcel) codec).putInt2(1, this.first);
        ((TlvParcel) codec).putInt2(2, this.second);
    }
}
