/*
 * Carries one channel control message as a TLV item. PARSER builds an instance from a received
 * parcel, and writeTo fills an outgoing parcel. Both use the same field tags, so a change to one
 * must be made in the other. getTag gives the message type.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Channel control message: connection type, business type and control code.
 *
 * Message type 0x1003; fields use tags 1 to 3 in declaration order.
 */
public final class ChannelMessage extends TlvItem {
    public int connType;

    public int busiType;

    public int ctrlCode;

    public static final TlvItem.Creator<ChannelMessage> PARSER = new TlvItem.Creator<ChannelMessage>() {
        @Override
        public final ChannelMessage create(CommandCodec codec) {
            ChannelMessage message = new ChannelMessage();
            // The codec is cast to TlvParcel, so only a parcel codec can be read; writeTo makes
            // the same cast.
            TlvParcel parcel = (TlvParcel) codec;
            message.connType = parcel.getInt(1);
            message.busiType = parcel.getInt(2);
            message.ctrlCode = parcel.getInt(3);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x1003;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, connType);
        parcel.putInt2(2, busiType);
        parcel.putInt2(3, ctrlCode);
    }
}
