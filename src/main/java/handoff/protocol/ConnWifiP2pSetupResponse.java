package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Answer to a ConnWifiP2pSetupRequest: result code and the server address and port the peer reaches.
 *
 * Message type 0x0182; fields use tags 1 to 4 in declaration order.
 */
public final class ConnWifiP2pSetupResponse extends TlvItem {
    public int result;

    public int ip;

    public int port;

    public int param;

    public static final TlvItem.Creator<ConnWifiP2pSetupResponse> PARSER = new TlvItem.Creator<ConnWifiP2pSetupResponse>() {
        @Override
        public final ConnWifiP2pSetupResponse create(CommandCodec codec) {
            ConnWifiP2pSetupResponse message = new ConnWifiP2pSetupResponse();
            TlvParcel parcel = (TlvParcel) codec;
            message.result = parcel.getInt(1);
            message.ip = parcel.getInt(2);
            message.port = parcel.getInt(3);
            message.param = parcel.getInt(4);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0182;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, result);
        parcel.putInt2(2, ip);
        parcel.putInt2(3, port);
        parcel.putInt2(4, param);
    }
}
