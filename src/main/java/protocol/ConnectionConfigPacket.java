/*
 * A TLV item with tag 0x502 (1282) for stream settings. PARSER reads sub-tags 2 to 11 into the
 * width, height, frame rate, bit rate, codec name, profile, level, quality, latency and flags
 * fields, while writeTo writes only flags under sub-tag 11. As a result, only flags survives a
 * write followed by a parse.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ConnectionConfigPacket extends TlvItem {
    public String codecName;
    /**
     * The only field that writeTo sends; it defaults to 0.
     */
    public int flags = 0;
    public int height;
    public int bitRate;
    public int frameRate;
    public int width;
    public int latency;
    public int quality;
    public int profile;
    public int level;

    /**
     * Sub-tag 11 matches the tag PARSER reads flags from.
     */
    @Override
    public void writeTo(CommandCodec codec) {
        ((TlvParcel) codec).putInt2(11, flags);
    }

    @Override
    public int getTag() {
        return 0x502;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            ConnectionConfigPacket packet = new ConnectionConfigPacket();
            TlvParcel parcel = (TlvParcel) codec;
            // the value under tag 1 is read but not kept
            parcel.getInt(1);
            packet.width = parcel.getInt(2);
            packet.height = parcel.getInt(3);
            packet.frameRate = parcel.getInt(4);
            packet.bitRate = parcel.getInt(5);
            packet.codecName = parcel.getString(6);
            packet.profile = parcel.getInt(7);
            packet.level = parcel.getInt(8);
            packet.quality = parcel.getInt(9);
            packet.latency = parcel.getInt(10);
            packet.flags = parcel.getInt(11);
            return packet;
        }
    };
}
