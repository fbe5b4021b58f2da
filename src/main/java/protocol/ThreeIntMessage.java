/*
 * Holds three ints: minor under field 1, major under field 2 and patch under field 3.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ThreeIntMessage extends TlvItem {

    public int major;
    public int minor;
    public int patch;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            ThreeIntMessage msg = new ThreeIntMessage();
            TlvParcel parcel = (TlvParcel) codec;
            // major is read from field 2 and minor from field 1, which matches writeTo even though
            // writeTo writes minor first. When editing either side, keep each member's number the
            // same on both.
            msg.major = parcel.getInt(2);
            msg.minor = parcel.getInt(1);
            msg.patch = parcel.getInt(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.minor);
        parcel.putInt2(2, this.major);
        parcel.putInt2(3, this.patch);
    }

    @Override
    public final int getTag() {
        return 5250;
    }
}
