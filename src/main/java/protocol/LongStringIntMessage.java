/*
 * Stores a long timestamp under field 2, a string name under field 3 and an int count under field
 * 1.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class LongStringIntMessage extends TlvItem {

    public long timestamp;
    public String name;
    public int count;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            LongStringIntMessage msg = new LongStringIntMessage();
            TlvParcel parcel = (TlvParcel) codec;
            // Each member is tied to a fixed field number on both sides: count to field 1 even
            // though it is handled last, and timestamp to field 2 as a long, using getLong here
            // and putLong2 in writeTo.
            msg.timestamp = parcel.getLong(2);
            msg.name = parcel.getString(3);
            msg.count = parcel.getInt(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putLong2(2, this.timestamp);
        parcel.putString(3, this.name);
        parcel.putInt2(1, this.count);
    }

    @Override
    public final int getTag() {
        return 4097;
    }
}
