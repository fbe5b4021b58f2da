package app.proto.messages;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * TLV message with tag 9986 (the PC's connection config: model, sub model, device name, random
 * key, SyraTec support). The create method and writeTo must use the same field numbers, 1 to 9.
 */
public final class ConfigMessage extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            ConfigMessage message = new ConfigMessage();
            TlvParcel tlvParcel = (TlvParcel) commandCodec;
            // Each field number here must equal the one writeTo writes, from modelId as 1 through
            // offset as 9.
            message.modelId = tlvParcel.getInt(1);
            message.deviceName = tlvParcel.getString(2);
            message.displayName = tlvParcel.getString(3);
            message.data = tlvParcel.getBytes(4);
            message.randomKey = tlvParcel.getString(5);
            message.pkgName = tlvParcel.getString(6);
            message.subModelId = tlvParcel.getInt(7);
            message.syraTecSupport = tlvParcel.getInt(8);
            message.offset = tlvParcel.getInt(9);
            return message;
        }
    };
    public byte[] data;
    public String randomKey;
    public String displayName;
    public int subModelId;
    public int modelId;
    public int syraTecSupport;
    /**
     * The mode field has no TLV number, so it is never written and is 0 after decoding.
     */
    public int mode;
    public String deviceName;
    public int offset;
    public String pkgName;

    @Override
    public final int getTag() {
        return 9986;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        TlvParcel tlvParcel = (TlvParcel) commandCodec;
        tlvParcel.putInt2(1, this.modelId);
        tlvParcel.putString(2, this.deviceName);
        tlvParcel.putString(3, this.displayName);
        tlvParcel.putBytes(4, this.data);
        tlvParcel.putString(5, this.randomKey);
        tlvParcel.putString(6, this.pkgName);
        tlvParcel.putInt2(7, this.subModelId);
        tlvParcel.putInt2(8, this.syraTecSupport);
        tlvParcel.putInt2(9, this.offset);
    }
}
