/*
 * Carries the peer's display status as a TLV item with one integer field, read by PARSER and
 * written by writeTo.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Display status of the peer.
 *
 * Message type 0x1201; fields use tags 1 to 1 in declaration order.
 */
public final class DisplayStatusMessage extends TlvItem {
    /**
     * The value is not interpreted here; it is stored and written exactly as given.
     */
    public int status;

    public static final TlvItem.Creator<DisplayStatusMessage> PARSER = new TlvItem.Creator<DisplayStatusMessage>() {
        @Override
        public final DisplayStatusMessage create(CommandCodec codec) {
            DisplayStatusMessage message = new DisplayStatusMessage();
            TlvParcel parcel = (TlvParcel) codec;
            message.status = parcel.getInt(1);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x1201;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, status);
    }
}
