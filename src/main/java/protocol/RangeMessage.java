/*
 * Encodes a pair of integers, start and end, at fields 1 and 2 under tag 2049. Values are stored
 * and written as given, and the creator restores them from the same ids.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class RangeMessage
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            RangeMessage rangeMessage = new RangeMessage();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            rangeMessage.start = tlvParcel.getInt(1);
            rangeMessage.end = tlvParcel.getInt(2);
            return rangeMessage;
        }
    };
    public int end;
    public int start;

    @Override
    public final int getTag() {
        return 2049;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int start = this.start;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, start);
        tlvParcel.putInt2(2, this.end);
    }
}
