package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Two-int TLV item with tag 0x2701, with first on field id 1 and second on field id 2. CREATOR
 * reads the same ids in the same order that writeTo writes them, so the pair survives a round trip
 * as long as both sides keep these ids.
 */
public final class IntPairMessage2 extends TlvItem {
    public int first;
    public int second;

    @Override
    public final int getTag() {
        return 0x2701;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntPairMessage2 msg = new IntPairMessage2();
            TlvParcel p = (TlvParcel) parcel;
            msg.first = p.getInt(1);
            msg.second = p.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int first = this.first;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, first);
        p.putInt2(2, this.second);
    }
}
