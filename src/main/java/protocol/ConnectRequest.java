/*
 * Encodes a connect request under tag 1410, with code at field 127, token at field 1 and host at
 * field 2. The creator decodes the same ids, so any field added or renumbered must change in both
 * places.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ConnectRequest
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            ConnectRequest connectRequest = new ConnectRequest();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            connectRequest.code = tlvParcel.getInt(127);
            connectRequest.token = tlvParcel.getString(1);
            connectRequest.host = tlvParcel.getString(2);
            return connectRequest;
        }
    };
    public int code;
    public String host;
    public String token;

    @Override
    public final int getTag() {
        return 1410;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int code = this.code;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(127, code);
        tlvParcel.putString(1, this.token);
        tlvParcel.putString(2, this.host);
    }
}
