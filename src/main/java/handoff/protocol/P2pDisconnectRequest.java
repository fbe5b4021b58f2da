package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Asks the peer to take the Wi-Fi P2P link down.
 *
 * Message type 0x0602; fields use tags 1 to 1 in declaration order.
 */
public final class P2pDisconnectRequest extends TlvItem {
    public int reason;

    public static final TlvItem.Creator<P2pDisconnectRequest> PARSER = new TlvItem.Creator<P2pDisconnectRequest>() {
        @Override
        public final P2pDisconnectRequest create(CommandCodec codec) {
            P2pDisconnectRequest message = new P2pDisconnectRequest();
            TlvParcel parcel = (TlvParcel) codec;
            message.reason = parcel.getInt(1);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0602;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, reason);
    }
}
