/*
 * Encodes a device record under tag 257 with eight fields: kind, left, top, right, bottom and
 * level as ints, and label and title as strings. The creator and writeTo use the same id for each
 * field, so encoding and decoding stay paired.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class DeviceRecord
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            DeviceRecord deviceRecord = new DeviceRecord();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            // The ids are not in coordinate order: left, top and right use 3, 4 and 5, title takes
            // 6, and bottom comes after it at 7.
            deviceRecord.kind = tlvParcel.getInt(1);
            deviceRecord.label = tlvParcel.getString(2);
            deviceRecord.left = tlvParcel.getInt(3);
            deviceRecord.top = tlvParcel.getInt(4);
            deviceRecord.right = tlvParcel.getInt(5);
            deviceRecord.title = tlvParcel.getString(6);
            deviceRecord.bottom = tlvParcel.getInt(7);
            deviceRecord.level = tlvParcel.getInt(8);
            return deviceRecord;
        }
    };
    public int bottom;
    public int kind;
    public String label;
    public int left;
    public int level;
    public int right;
    public String title;
    public int top;

    @Override
    public final int getTag() {
        return 257;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int kind = this.kind;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, kind);
        tlvParcel.putString(2, this.label);
        tlvParcel.putInt2(3, this.left);
        tlvParcel.putInt2(4, this.top);
        tlvParcel.putInt2(5, this.right);
        tlvParcel.putString(6, this.title);
        tlvParcel.putInt2(7, this.bottom);
        tlvParcel.putInt2(8, this.level);
    }
}
