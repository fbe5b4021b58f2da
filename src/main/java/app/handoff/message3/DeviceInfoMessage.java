/*
 * TLV item with tag 257 that carries a type number and three strings. writeTo and CREATOR use the
 * same field numbers, 1 to 4, so each value is read from the field it was written under.
 */
package app.handoff.message3;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceInfoMessage extends TlvItem {

    public String deviceModel;
    public String deviceName;
    public String deviceId;
    public int type;

    public DeviceInfoMessage() {
    }

    @Override
    public int getTag() {
        // MessageRegistry uses this tag as the key for finding CREATOR when decoding.
        return 257;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        TlvParcel pcl = (TlvParcel) parcel;
        pcl.putInt2(1, this.type);
        pcl.putString(2, this.deviceId);
        pcl.putString(3, this.deviceName);
        pcl.putString(4, this.deviceModel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec parcel) {
            DeviceInfoMessage message = new DeviceInfoMessage();
            TlvParcel pcl = (TlvParcel) parcel;
            // The field numbers must stay in step with writeTo: 1 is type, 2 deviceId, 3
            // deviceName, 4 deviceModel.
            message.type = pcl.getInt(1);
            message.deviceId = pcl.getString(2);
            message.deviceName = pcl.getString(3);
            message.deviceModel = pcl.getString(4);
            return message;
        }
    };
}
