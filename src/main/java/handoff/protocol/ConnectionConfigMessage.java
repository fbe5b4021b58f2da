/*
 * Carries a connection configuration as a TLV item with tag 0x1082, read by PARSER and written by
 * writeTo under the same numbered tags. Tags 11 to 14 have two layouts. writeTo picks the short
 * one, holding only maxFrame under tag 11, when the sink connection manager's remote IP starts
 * with "10.0.", and the long one otherwise. PARSER picks by whether tag 13 reads back non-null, so
 * both ends must agree on the layout. Tag 127 carries sinkType ahead of tags 1 to 10, and tags 15
 * to 33 follow in both layouts.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

public final class ConnectionConfigMessage extends TlvItem {

    public int sinkType;

    public int version;

    public String deviceId;

    public String deviceName;

    public String deviceModel;

    public String deviceVersion;

    public long timestamp;

    public String address;

    public int mode;

    public int port;

    public long sequence;

    /**
     * Sent under tag 11 only in the long layout; it stays null after parsing a short-form message.
     */
    public byte[] payload;

    /**
     * Tag 12, long layout only. It is never assigned on the short path, so it parses as 0 there.
     */
    public int retryCount;

    /**
     * The one field of tags 11 to 14 present in both layouts: tag 11 in the short form, tag 13 in
     * the long form.
     */
    public int maxFrame;

    /**
     * The -1 default holds for instances built locally and for the short form, which has no tag
     * 14. PARSER overwrites it with the value read from tag 14 of the long form.
     */
    public int fallbackMode = -1;

    public byte[] extraBytes;

    public String token;

    public int protocol;

    public int flags;

    public String label;

    public String extraA;

    public String extraB;

    public String extraC;

    public int extraD;

    public String extraE;

    public int extraF;

    public int extraG;

    public String extraH;

    public String extraI;

    public String extraK;

    public String extraL;

    public String extraM;

    public int extraN;

    public int extraJ;

    public static final TlvItem.Creator PARSER = new TlvItem.Creator<ConnectionConfigMessage>() {
        @Override
        public final ConnectionConfigMessage create(CommandCodec codecAdapter) {
            ConnectionConfigMessage message = new ConnectionConfigMessage();
            TlvParcel parcel = (TlvParcel) codecAdapter;
            message.sinkType = parcel.getInt(127);
            message.version = parcel.getInt(1);
            message.deviceId = parcel.getString(2);
            message.deviceName = parcel.getString(3);
            message.deviceModel = parcel.getString(4);
            message.deviceVersion = parcel.getString(5);
            message.timestamp = parcel.getLong(6);
            message.address = parcel.getString(7);
            message.mode = parcel.getInt(8);
            message.port = parcel.getInt(9);
            message.sequence = parcel.getLong(10);
            // The short form, with no tag 13, has maxFrame under tag 11 and no tags 12 and 14.
            if (parcel.getBytes(13) == null) {
                // Tag 11 is read as an int here but as bytes in the other branch, because the same
                // tag holds maxFrame in one layout and payload in the other.
                message.maxFrame = parcel.getInt(11);
            } else {
                message.payload = parcel.getBytes(11);
                message.retryCount = parcel.getInt(12);
                message.maxFrame = parcel.getInt(13);
                message.fallbackMode = parcel.getInt(14);
            }
            message.extraBytes = parcel.getBytes(15);
            message.token = parcel.getString(16);
            message.protocol = parcel.getInt(17);
            message.flags = parcel.getInt(18);
            message.label = parcel.getString(19);
            message.extraA = parcel.getString(20);
            message.extraB = parcel.getString(21);
            message.extraC = parcel.getString(22);
            message.extraD = parcel.getInt(23);
            message.extraE = parcel.getString(24);
            message.extraF = parcel.getInt(25);
            message.extraG = parcel.getInt(26);
            // extraI is read from tag 27 and extraH from tag 28, matching writeTo, so these two
            // sit in the reverse of their declaration order.
            message.extraI = parcel.getString(27);
            message.extraH = parcel.getString(28);
            message.extraK = parcel.getString(29);
            message.extraL = parcel.getString(30);
            message.extraM = parcel.getString(31);
            message.extraN = parcel.getInt(32);
            message.extraJ = parcel.getInt(33);
            return message;
        }
    };

    @Override
    public final void writeTo(CommandCodec codecAdapter) {
        TlvParcel parcel = (TlvParcel) codecAdapter;
        parcel.putInt2(127, sinkType);
        parcel.putInt2(1, version);
        parcel.putString(2, deviceId);
        parcel.putString(3, deviceName);
        parcel.putString(4, deviceModel);
        parcel.putString(5, deviceVersion);
        parcel.putLong2(6, timestamp);
        parcel.putString(7, address);
        parcel.putInt2(8, mode);
        parcel.putInt2(9, port);
        parcel.putLong2(10, sequence);
        // Remote address within 10.0.0.0/16 sends only tag 11
        String remoteIp = HandoffSinkConnManager.getInstance().getRemoteIp().orElse("");
        // The first two octets decide: 10.0.1.5 matches; 10.1.1.5 does not.
        boolean isInTenZeroSubnet = remoteIp.startsWith("10.0.");
        if (isInTenZeroSubnet) {
            parcel.putInt2(11, maxFrame);
        } else {
            parcel.putBytes(11, payload);
            parcel.putInt2(12, retryCount);
            // maxFrame moves to tag 13 here, which is the tag PARSER tests to detect this layout.
            parcel.putInt2(13, maxFrame);
            // Written even when still -1, so a long-form peer receives -1 for an unset
            // fallbackMode.
            parcel.putInt2(14, fallbackMode);
        }
        parcel.putBytes(15, extraBytes);
        parcel.putString(16, token);
        parcel.putInt2(17, protocol);
        parcel.putInt2(18, flags);
        parcel.putString(19, label);
        parcel.putString(20, extraA);
        parcel.putString(21, extraB);
        parcel.putString(22, extraC);
        parcel.putInt2(23, extraD);
        parcel.putString(24, extraE);
        parcel.putInt2(25, extraF);
        parcel.putInt2(26, extraG);
        parcel.putString(27, extraI);
        parcel.putString(28, extraH);
        parcel.putString(29, extraK);
        parcel.putString(30, extraL);
        parcel.putString(31, extraM);
        parcel.putInt2(32, extraN);
        parcel.putInt2(33, extraJ);
    }

    @Override
    public final int getTag() {
        // Distinct from DeviceInfoMessage's 0x1002.
        return 0x1082;
    }

}
