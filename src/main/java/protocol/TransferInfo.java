/*
 * Encodes an integer code, a label string and an integer level at fields 1, 2 and 3 under tag 770.
 * The creator and writeTo keep the same id for each field.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TransferInfo
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            TransferInfo transferInfo = new TransferInfo();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            transferInfo.code = tlvParcel.getInt(1);
            transferInfo.label = tlvParcel.getString(2);
            transferInfo.level = tlvParcel.getInt(3);
            return transferInfo;
        }
    };
    public int code;
    public String label;
    public int level;

    @Override
    public final int getTag() {
        return 770;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, code);
        tlvParcel.putString(2, this.label);
        tlvParcel.putInt2(3, this.level);
    }
}
