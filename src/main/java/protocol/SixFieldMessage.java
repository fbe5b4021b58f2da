/*
 * Holds version under field 127, four ints (width, height, depth and quality) under fields 1 to 4,
 * and a caption string under field 5. These member names also appear in ElevenFieldMessage, but
 * there width sits at field 2 rather than field 1, so the two classes share names but not field
 * numbers.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SixFieldMessage extends TlvItem {

    public int version;
    public int width;
    public int height;
    public int depth;
    public int quality;
    public String caption;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            SixFieldMessage msg = new SixFieldMessage();
            // The cast throws ClassCastException for a codec that is not a TlvParcel, and writeTo
            // casts the same way.
            TlvParcel parcel = (TlvParcel) codec;
            msg.version = parcel.getInt(127);
            msg.width = parcel.getInt(1);
            msg.height = parcel.getInt(2);
            msg.depth = parcel.getInt(3);
            msg.quality = parcel.getInt(4);
            msg.caption = parcel.getString(5);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 1281;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.version);
        parcel.putInt2(1, this.width);
        parcel.putInt2(2, this.height);
        parcel.putInt2(3, this.depth);
        parcel.putInt2(4, this.quality);
        parcel.putString(5, this.caption);
    }
}
