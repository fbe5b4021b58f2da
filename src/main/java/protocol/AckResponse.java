/*
 * Carries two integers, code and value, as a TLV item under tag 515. The creator reads them from
 * fields 1 and 2 of a TlvParcel, and writeTo writes them back under the same ids.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class AckResponse
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            AckResponse ackResponse = new AckResponse();
            // The codec is cast to TlvParcel, so passing any other CommandCodec implementation
            // throws ClassCastException.
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            ackResponse.code = tlvParcel.getInt(1);
            ackResponse.value = tlvParcel.getInt(2);
            return ackResponse;
        }
    };
    public int code;
    public int value;

    @Override
    public final int getTag() {
        return 515;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, code);
        tlvParcel.putInt2(2, this.value);
    }
}
