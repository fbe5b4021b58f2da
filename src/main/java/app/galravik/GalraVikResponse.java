/*
 * Reply to the peer, carried as TLV item 9858 with two int fields: 1 is responseCode and 2 is
 * requestType, written and parsed in that order. requestType repeats the request (1, 2, 3) or
 * names an event (4, 6, 8), and responseCode 0 means success.
 */
package app.galravik;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class GalraVikResponse extends TlvItem {
    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            GalraVikResponse response = new GalraVikResponse();
            TlvParcel parcel = (TlvParcel) commandCodec;
            response.responseCode = parcel.getInt(1);
            response.requestType = parcel.getInt(2);
            return response;
        }
    };
    public int requestType;
    public int responseCode;

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        ((TlvParcel) commandCodec).putInt2(1, responseCode);
        ((TlvParcel) commandCodec).putInt2(2, requestType);
    }

    @Override
    public final int getTag() {
        return 9858;
    }
}
