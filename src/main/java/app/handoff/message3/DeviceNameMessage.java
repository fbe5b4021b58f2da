/*
 * TLV item with tag 513 that holds one string in field 1. MessageRegistry maps 513 to CREATOR,
 * which rebuilds the message by reading that same field.
 */
package app.handoff.message3;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceNameMessage extends TlvItem {

    public String name;

    public DeviceNameMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        TlvParcel pcl = (TlvParcel) parcel;
        pcl.putString(1, this.name);
    }

    @Override
    public int getTag() {
        // Must match the key used in MessageRegistry's static map, or incoming messages with this
        // tag find no creator.
        return 513;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec parcel) {
            DeviceNameMessage message = new DeviceNameMessage();
            TlvParcel pcl = (TlvParcel) parcel;
            message.name = pcl.getString(1);
            return message;
        }
    };
}
