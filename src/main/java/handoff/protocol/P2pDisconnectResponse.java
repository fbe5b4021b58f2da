/*
 * Carries one result code as a TLV message. PARSER rebuilds an instance by reading tag 1 as an
 * int, and writeTo puts the same field back under tag 1, so writing and reading match.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Answer to a P2pDisconnectRequest.
 *
 * Message type 0x0682; fields use tags 1 to 1 in declaration order.
 */
public final class P2pDisconnectResponse extends TlvItem {
    public int responseCode;

    public static final TlvItem.Creator<P2pDisconnectResponse> PARSER = new TlvItem.Creator<P2pDisconnectResponse>() {
        @Override
        public final P2pDisconnectResponse create(CommandCodec codec) {
            P2pDisconnectResponse message = new P2pDisconnectResponse();
            // The cast assumes the codec is a TlvParcel; any other CommandCodec throws
            // ClassCastException here.
            TlvParcel parcel = (TlvParcel) codec;
            message.responseCode = parcel.getInt(1);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0682;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, responseCode);
    }
}
