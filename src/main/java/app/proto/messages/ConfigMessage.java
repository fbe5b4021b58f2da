package app.proto.messages;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * TLV message with tag 9986. The create method and onSerialize must use the same field numbers, 1
 * to 9.
 */
public final class ConfigMessage extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            ConfigMessage message = new ConfigMessage();
            TlvParcel tlvParcel = (TlvParcel) commandCodec;
            // Each field number here must equal the one onSerialize writes, from kind as 1 through
            // offset as 9.
            message.kind = tlvParcel.readInt(1);
            message.name = tlvParcel.readString(2);
            message.displayName = tlvParcel.readString(3);
            message.data = tlvParcel.readBytes(4);
            message.description = tlvParcel.readString(5);
            message.pkgName = tlvParcel.readString(6);
            message.flags = tlvParcel.readInt(7);
            message.limit = tlvParcel.readInt(8);
            message.offset = tlvParcel.readInt(9);
            return message;
        }
    };
    public byte[] data;
    public String description;
    public String displayName;
    public int flags;
    public int kind;
    public int limit;
    /**
     * The mode field has no TLV number, so it is never written and is 0 after decoding.
     */
    public int mode;
    public String name;
    public int offset;
    public String pkgName;

    @Override
    public final int getTag() {
        return 9986;
    }

    @Override
    public final void onSerialize(CommandCodec commandCodec) {
        TlvParcel tlvParcel = (TlvParcel) commandCodec;
        tlvParcel.writeInt(1, this.kind);
        tlvParcel.writeString(2, this.name);
        tlvParcel.writeString(3, this.displayName);
        tlvParcel.writeBytes(4, this.data);
        tlvParcel.writeString(5, this.description);
        tlvParcel.writeString(6, this.pkgName);
        tlvParcel.writeInt(7, this.flags);
        tlvParcel.writeInt(8, this.limit);
        tlvParcel.writeInt(9, this.offset);
    }
}
