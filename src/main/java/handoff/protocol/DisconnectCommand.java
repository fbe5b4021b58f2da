/*
 * Carries a disconnect notice as a TLV item with a numeric reason and a free-text detail. PARSER
 * and writeTo map both fields to the same tags, and getTag gives the message type.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Tells the peer the connection is being closed and why.
 *
 * Message type 0x0403; fields use tags 1 to 2 in declaration order.
 */
public final class DisconnectCommand extends TlvItem {
    public int disconnReason;

    public String disconnDetail;

    public static final TlvItem.Creator<DisconnectCommand> PARSER = new TlvItem.Creator<DisconnectCommand>() {
        @Override
        public final DisconnectCommand create(CommandCodec codec) {
            DisconnectCommand message = new DisconnectCommand();
            TlvParcel parcel = (TlvParcel) codec;
            message.disconnReason = parcel.getInt(1);
            // Read under tag 2 as a string, matching putString in writeTo.
            message.disconnDetail = parcel.getString(2);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0403;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, disconnReason);
        parcel.putString(2, disconnDetail);
    }
}
