/*
 * Encodes a progress update under tag 642, with an integer code at field 127 and a message string
 * at field 1. The creator and writeTo use the same two ids.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ProgressInfo
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            ProgressInfo progressInfo = new ProgressInfo();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            progressInfo.code = tlvParcel.getInt(127);
            progressInfo.message = tlvParcel.getString(1);
            return progressInfo;
        }
    };
    public int code;
    public String message;

    @Override
    public final int getTag() {
        return 642;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(127, code);
        tlvParcel.putString(1, this.message);
    }
}
