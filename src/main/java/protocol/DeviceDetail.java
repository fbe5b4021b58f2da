/*
 * Encodes a device description under tag 385: integers type, size, width, height, rotation, flags
 * and count, plus strings name and path. The creator builds an instance from a TlvParcel, and
 * writeTo emits the same nine fields, so both must keep identical field ids.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Ties the field numbering to tag 385 for this type.
 */
public final class DeviceDetail
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            // Field ids run from 1 to 9: name is at 2 and path at 7 as strings, and every other
            // field is an int.
            DeviceDetail deviceDetail = new DeviceDetail();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            deviceDetail.type = tlvParcel.getInt(1);
            deviceDetail.name = tlvParcel.getString(2);
            deviceDetail.size = tlvParcel.getInt(3);
            deviceDetail.width = tlvParcel.getInt(4);
            deviceDetail.height = tlvParcel.getInt(5);
            deviceDetail.rotation = tlvParcel.getInt(6);
            deviceDetail.path = tlvParcel.getString(7);
            deviceDetail.flags = tlvParcel.getInt(8);
            deviceDetail.count = tlvParcel.getInt(9);
            return deviceDetail;
        }
    };
    public int count;
    public int flags;
    public int height;
    public String name;
    public String path;
    public int rotation;
    public int size;
    public int type;
    public int width;

    @Override
    public final int getTag() {
        return 385;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        // Writes the fields in id order 1 to 9, matching the ids the creator reads.
        int type = this.type;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, type);
        tlvParcel.putString(2, this.name);
        tlvParcel.putInt2(3, this.size);
        tlvParcel.putInt2(4, this.width);
        tlvParcel.putInt2(5, this.height);
        tlvParcel.putInt2(6, this.rotation);
        tlvParcel.putString(7, this.path);
        tlvParcel.putInt2(8, this.flags);
        tlvParcel.putInt2(9, this.count);
    }
}
