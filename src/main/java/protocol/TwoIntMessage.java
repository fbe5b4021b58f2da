/*
 * Holds two ints, x under field 1 and y under field 2, which FACTORY reads and writeTo writes
 * using matching numbers.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TwoIntMessage extends TlvItem {

    public int x;
    public int y;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            TwoIntMessage msg = new TwoIntMessage();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            TlvParcel parcel = (TlvParcel) codec;
            msg.x = parcel.getInt(1);
            msg.y = parcel.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.x);
        parcel.putInt2(2, this.y);
    }

    @Override
    public final int getTag() {
        return 5889;
    }
}
