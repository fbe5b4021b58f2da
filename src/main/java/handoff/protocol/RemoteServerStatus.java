/*
 * Reports a server's status as a flat TLV record of twelve int fields. PARSER builds a new
 * instance and fills each field from its own tag. writeTo writes the same fields back under the
 * same tags, so a round trip through a TlvParcel keeps every value. Both directions cast the codec
 * to TlvParcel.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * State of a server the peer started or stopped (type, address, port) for a control id.
 *
 * Message type 0x1101; fields use tags 1 to 12 in declaration order.
 */
public final class RemoteServerStatus extends TlvItem {
    public int responseCode;

    public int statusKind;

    public int serverType;

    public int serverState;

    /**
     * Kept as a single int exactly as read from tag 5; the code shown here never splits it into
     * address parts.
     */
    public int ip;

    public int port;

    public int param;

    public int secondPort;

    public int sid;

    public int controlId;

    public int infoType;

    public int supportType;

    public static final TlvItem.Creator<RemoteServerStatus> PARSER = new TlvItem.Creator<RemoteServerStatus>() {
        @Override
        public final RemoteServerStatus create(CommandCodec codec) {
            RemoteServerStatus message = new RemoteServerStatus();
            TlvParcel parcel = (TlvParcel) codec;
            // These tag numbers must stay in step with writeTo; changing the order on one side
            // only would swap fields on the wire.
            message.responseCode = parcel.getInt(1);
            message.statusKind = parcel.getInt(2);
            message.serverType = parcel.getInt(3);
            message.serverState = parcel.getInt(4);
            message.ip = parcel.getInt(5);
            message.port = parcel.getInt(6);
            message.param = parcel.getInt(7);
            message.secondPort = parcel.getInt(8);
            message.sid = parcel.getInt(9);
            message.controlId = parcel.getInt(10);
            message.infoType = parcel.getInt(11);
            message.supportType = parcel.getInt(12);
            return message;
        }
    };

    @Override
    public final int getTag() {
        // The message type identifies the whole record to the codec and is separate from the field
        // tags 1 to 12.
        return 0x1101;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, responseCode);
        parcel.putInt2(2, statusKind);
        parcel.putInt2(3, serverType);
        parcel.putInt2(4, serverState);
        parcel.putInt2(5, ip);
        parcel.putInt2(6, port);
        parcel.putInt2(7, param);
        parcel.putInt2(8, secondPort);
        parcel.putInt2(9, sid);
        parcel.putInt2(10, controlId);
        parcel.putInt2(11, infoType);
        parcel.putInt2(12, supportType);
    }
}
