/*
 * Peer request carried as TLV item 9730 with one int field, number 1, holding requestType. The
 * handler reads 1 as enable, 2 as disable and 3 as a network-type query. PARSER needs the codec to
 * be a TlvParcel.
 */
package app.galravik;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class GalraVikRequest extends TlvItem {
    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            GalraVikRequest request = new GalraVikRequest();
            request.requestType = ((TlvParcel) commandCodec).getInt(1);
            return request;
        }
    };
    public int requestType;

    @Override
    public final int getTag() {
        return 9730;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        ((TlvParcel) commandCodec).putInt2(1, requestType);
    }
}
