/*
 * Encodes a device entry as TLV item 2690: sequence under sub-tag 127, name and id as strings
 * under 1 and 2, and start time and duration as unsigned ints under 3 and 4. PARSER reads back the
 * same sub-tags.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceInfoPacket extends TlvItem
{
    public int sequence;
    public String deviceName;
    public String deviceId;
    public long startTime;
    public long duration;

    public DeviceInfoPacket()
    {
    }

    @Override
    public void writeTo(CommandCodec codec)
    {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, sequence);
        parcel.putString(1, deviceName);
        parcel.putString(2, deviceId);
        // The two times are held in long so an unsigned 32-bit value such as 4000000000 fits
        // without going negative.
        parcel.putUnsignedInt(3, startTime);
        parcel.putUnsignedInt(4, duration);
    }

    @Override
    public int getTag()
    {
        return 2690;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            DeviceInfoPacket head = new DeviceInfoPacket();
            TlvParcel parcel = (TlvParcel) codec;
            head.sequence = parcel.getInt(127);
            head.deviceName = parcel.getString(1);
            head.deviceId = parcel.getString(2);
            head.startTime = parcel.getUnsignedInt(3);
            head.duration = parcel.getUnsignedInt(4);
            return head;
        }
    };
}
