/*
 * Encodes three integers, id, flag and mode, at fields 1, 2 and 3 under tag 1537. The creator
 * reads the same ids in the same order that writeTo writes them.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SessionState
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            SessionState sessionState = new SessionState();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            sessionState.id = tlvParcel.getInt(1);
            sessionState.flag = tlvParcel.getInt(2);
            sessionState.mode = tlvParcel.getInt(3);
            return sessionState;
        }
    };
    public int flag;
    public int id;
    public int mode;

    @Override
    public final int getTag() {
        return 1537;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int id = this.id;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, id);
        tlvParcel.putInt2(2, this.flag);
        tlvParcel.putInt2(3, this.mode);
    }
}
