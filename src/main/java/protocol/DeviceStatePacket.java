/*
 * Encodes a device state as TLV item 386: state under sub-tag 127, device id under 1 and retry
 * count under 2. PARSER reads the same sub-tags, so a change to one side must be matched on the
 * other.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceStatePacket extends TlvItem
{
    public int state;
    public String deviceId;
    public int retryCount;

    public DeviceStatePacket()
    {
    }

    @Override
    public void writeTo(CommandCodec codec)
    {
        TlvParcel parcel = (TlvParcel) codec;
        // Ints are written with putInt2 and read back with getInt.
        parcel.putInt2(127, state);
        parcel.putString(1, deviceId);
        parcel.putInt2(2, retryCount);
    }

    @Override
    public int getTag()
    {
        return 386;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            DeviceStatePacket head = new DeviceStatePacket();
            TlvParcel parcel = (TlvParcel) codec;
            head.state = parcel.getInt(127);
            head.deviceId = parcel.getString(1);
            head.retryCount = parcel.getInt(2);
            return head;
        }
    };
}
