/*
 * Carries a Wi-Fi P2P group setup request as a TLV item. writeTo puts all nine fields into a
 * parcel under their tags, and PARSER reads them back under the same tags into a new instance.
 * Adding or renumbering a field means changing both in step.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Wi-Fi P2P setup request: the group (SSID, passphrase, GO MAC, channel) and the addresses both ends take on it.
 *
 * Message type 0x0102; fields use tags 1 to 9 in declaration order.
 */
public final class ConnWifiP2pSetupRequest extends TlvItem {
    public String ssid;

    public String passphrase;

    /**
     * Raw MAC bytes of the group owner, carried as a byte field under tag 3 rather than as text.
     */
    public byte[] goMac;

    /**
     * The only integer field of this message; it is read with getInt and written with putInt2
     * under tag 4.
     */
    public int channel;

    public String goIp;

    public String gcIp;

    /**
     * The port travels as a string, not as a number.
     */
    public String port;

    public String softApName;

    public String targetAp;

    public static final TlvItem.Creator<ConnWifiP2pSetupRequest> PARSER = new TlvItem.Creator<ConnWifiP2pSetupRequest>() {
        @Override
        public final ConnWifiP2pSetupRequest create(CommandCodec codec) {
            ConnWifiP2pSetupRequest message = new ConnWifiP2pSetupRequest();
            TlvParcel parcel = (TlvParcel) codec;
            message.ssid = parcel.getString(1);
            message.passphrase = parcel.getString(2);
            message.goMac = parcel.getBytes(3);
            message.channel = parcel.getInt(4);
            message.goIp = parcel.getString(5);
            message.gcIp = parcel.getString(6);
            message.port = parcel.getString(7);
            message.softApName = parcel.getString(8);
            message.targetAp = parcel.getString(9);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0102;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, ssid);
        parcel.putString(2, passphrase);
        parcel.putBytes(3, goMac);
        parcel.putInt2(4, channel);
        parcel.putString(5, goIp);
        parcel.putString(6, gcIp);
        parcel.putString(7, port);
        parcel.putString(8, softApName);
        parcel.putString(9, targetAp);
    }
}
