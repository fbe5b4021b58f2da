/*
 * Carries device information as a TLV item with tag 0x1002. PARSER fills a new instance from a
 * parcel, and writeTo writes each field under a fixed numeric tag, covering tags 1 to 36 with no
 * gaps. Most fields map one tag to one field both ways. The exceptions are maxFrame, kept under
 * tag 34 though PARSER reads it right after tag 13, and tags 18 to 20, which PARSER decodes in two
 * layouts while writeTo always emits all three.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceInfoMessage extends TlvItem {

    public int type;

    public String deviceName;

    public String deviceModel;

    public String deviceVersion;

    public String deviceAddress;

    public long timestamp;

    public int state;

    public int subState;

    public int mode;

    public int port;

    public int channel;

    public String token;

    public int protocol;

    /**
     * Lives under tag 34 on the wire, near the end, not between tags 13 and 14 where it is
     * declared.
     */
    public int maxFrame;

    public byte[] payload;

    public int retryCount;

    public long duration;

    public String label;

    /**
     * Tag 18 only in the three-value layout. It is left at 0 when PARSER finds two values, or none
     * because tag 19 reads null.
     */
    public int extraA;

    /**
     * Tag 19 in the three-value layout but tag 18 in the two-value layout.
     */
    public int extraB;

    /**
     * Tag 20 or tag 19 depending on layout; null when tag 19 reads null.
     */
    public String extraC;

    public String extraD;

    public int extraE;

    public byte[] extraBytes;

    public String extraF;

    public int extraG;

    public String extraH;

    public int extraI;

    public int extraJ;

    public String extraK;

    public int extraL;

    public String extraM;

    public String extraN;

    public String extraO;

    public String extraP;

    public int extraQ;


    public static final TlvItem.Creator PARSER = new TlvItem.Creator<DeviceInfoMessage>() {
        @Override
        public final DeviceInfoMessage create(CommandCodec codecAdapter) {
            DeviceInfoMessage message = new DeviceInfoMessage();
            TlvParcel parcel = (TlvParcel) codecAdapter;
            message.type = parcel.getInt(1);
            message.deviceName = parcel.getString(2);
            message.deviceModel = parcel.getString(3);
            message.deviceVersion = parcel.getString(4);
            message.deviceAddress = parcel.getString(5);
            message.timestamp = parcel.getLong(6);
            message.state = parcel.getInt(7);
            message.subState = parcel.getInt(8);
            message.mode = parcel.getInt(9);
            message.port = parcel.getInt(10);
            message.channel = parcel.getInt(11);
            message.token = parcel.getString(12);
            message.protocol = parcel.getInt(13);
            message.maxFrame = parcel.getInt(34);
            message.payload = parcel.getBytes(14);
            message.retryCount = parcel.getInt(15);
            message.duration = parcel.getLong(16);
            message.label = parcel.getString(17);
            // Tags 18-20 carry either two values (18, 19) or three values (18, 19, 20)
            if (parcel.getString(19) != null) {
                // Tag 20 reading non-null selects the three-value layout. Otherwise tags 18 and 19
                // shift into extraB and extraC, and extraA keeps 0.
                if (parcel.getString(20) != null) {
                    message.extraA = parcel.getInt(18);
                    message.extraB = parcel.getInt(19);
                    message.extraC = parcel.getString(20);
                } else {
                    message.extraB = parcel.getInt(18);
                    message.extraC = parcel.getString(19);
                }
            }
            message.extraD = parcel.getString(21);
            message.extraE = parcel.getInt(22);
            message.extraBytes = parcel.getBytes(23);
            message.extraF = parcel.getString(24);
            message.extraG = parcel.getInt(25);
            message.extraH = parcel.getString(26);
            message.extraI = parcel.getInt(27);
            message.extraJ = parcel.getInt(28);
            message.extraK = parcel.getString(29);
            message.extraL = parcel.getInt(30);
            message.extraM = parcel.getString(31);
            message.extraN = parcel.getString(32);
            message.extraO = parcel.getString(33);
            // Tag 34 is skipped here because maxFrame was already read from it above.
            message.extraP = parcel.getString(35);
            message.extraQ = parcel.getInt(36);
            return message;
        }
    };

    @Override
    public final void writeTo(CommandCodec codecAdapter) {
        // Writes tags 18 and 19 as ints and tag 20 as a string on every call, in the three-value
        // order. There is no path that writes the two-value layout PARSER also accepts.
        TlvParcel parcel = (TlvParcel) codecAdapter;
        parcel.putInt2(1, type);
        parcel.putString(2, deviceName);
        parcel.putString(3, deviceModel);
        parcel.putString(4, deviceVersion);
        parcel.putString(5, deviceAddress);
        parcel.putLong2(6, timestamp);
        parcel.putInt2(7, state);
        parcel.putInt2(8, subState);
        parcel.putInt2(9, mode);
        parcel.putInt2(10, port);
        parcel.putInt2(11, channel);
        parcel.putString(12, token);
        parcel.putInt2(13, protocol);

        parcel.putBytes(14, payload);
        parcel.putInt2(15, retryCount);
        parcel.putLong2(16, duration);
        parcel.putString(17, label);
        parcel.putInt2(18, extraA);
        parcel.putInt2(19, extraB);
        parcel.putString(20, extraC);
        parcel.putString(21, extraD);
        parcel.putInt2(22, extraE);
        parcel.putBytes(23, extraBytes);
        parcel.putString(24, extraF);
        parcel.putInt2(25, extraG);
        parcel.putString(26, extraH);
        parcel.putInt2(27, extraI);
        parcel.putInt2(28, extraJ);
        parcel.putString(29, extraK);
        parcel.putInt2(30, extraL);
        parcel.putString(31, extraM);
        parcel.putString(32, extraN);
        parcel.putString(33, extraO);
        // maxFrame goes out under tag 34, after extraO, matching the tag PARSER reads it from.
        parcel.putInt2(34, maxFrame);
        parcel.putString(35, extraP);
        parcel.putInt2(36, extraQ);
    }

    @Override
    public final int getTag() {
        // Distinct from ConnectionConfigMessage's 0x1082.
        return 0x1002;
    }

    /**
     * PARSER calls this constructor. Every field starts at Java's default (0 or null) until set.
     */
    public DeviceInfoMessage() {

    }

}
