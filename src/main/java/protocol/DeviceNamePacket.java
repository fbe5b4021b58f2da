/*
 * Encodes a device's name and model as strings under sub-tags 1 and 2 of TLV item 1282, and PARSER
 * reads them back from the same sub-tags into a new packet.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceNamePacket extends TlvItem
{
    public String deviceName;
    public String deviceModel;

    public DeviceNamePacket()
    {
    }

    @Override
    public void writeTo(CommandCodec codec)
    {
        // Casting assumes the codec is a TlvParcel; any other codec throws ClassCastException.
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, deviceName);
        parcel.putString(2, deviceModel);
    }

    @Override
    public int getTag()
    {
        return 1282;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            DeviceNamePacket head = new DeviceNamePacket();
            TlvParcel parcel = (TlvParcel) codec;
            head.deviceName = parcel.getString(1);
            head.deviceModel = parcel.getString(2);
            return head;
        }
    };
}
