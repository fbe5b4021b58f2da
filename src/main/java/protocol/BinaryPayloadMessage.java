/*
 * Holds eight values that travel as one record: an id, a title, a data byte array, four ints
 * (width, height, pages, duration) and a thumbnail byte array. FACTORY rebuilds an instance from a
 * TlvParcel by reading fields 1 to 8, and writeTo stores the same members under the same numbers,
 * so both sides must be renumbered together for a round trip to keep each value in its member.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class BinaryPayloadMessage extends TlvItem {

    public int id;
    public String title;
    public byte[] data;
    public int width;
    public int height;
    public int pages;
    public int duration;
    public byte[] thumbnail;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            BinaryPayloadMessage msg = new BinaryPayloadMessage();
            // The cast throws ClassCastException for any codec that is not a TlvParcel, and
            // writeTo casts the same way.
            TlvParcel parcel = (TlvParcel) codec;
            msg.id = parcel.getInt(1);
            msg.title = parcel.getString(2);
            msg.data = parcel.getBytes(3);
            msg.width = parcel.getInt(4);
            msg.height = parcel.getInt(5);
            msg.pages = parcel.getInt(6);
            msg.duration = parcel.getInt(7);
            msg.thumbnail = parcel.getBytes(8);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.id);
        parcel.putString(2, this.title);
        parcel.putBytes(3, this.data);
        parcel.putInt2(4, this.width);
        parcel.putInt2(5, this.height);
        parcel.putInt2(6, this.pages);
        parcel.putInt2(7, this.duration);
        parcel.putBytes(8, this.thumbnail);
    }

    @Override
    public final int getTag() {
        return 5121;
    }
}
