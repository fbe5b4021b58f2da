/*
 * Holds three strings, first, second and third, under fields 1, 2 and 3. FACTORY reads them into a
 * new instance and writeTo writes them back in the same order.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ThreeStringMessage extends TlvItem {

    public String first;
    public String second;
    public String third;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            ThreeStringMessage msg = new ThreeStringMessage();
            // The cast throws ClassCastException for a codec that is not a TlvParcel, and writeTo
            // casts the same way.
            TlvParcel parcel = (TlvParcel) codec;
            msg.first = parcel.getString(1);
            msg.second = parcel.getString(2);
            msg.third = parcel.getString(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, this.first);
        parcel.putString(2, this.second);
        parcel.putString(3, this.third);
    }

    @Override
    public final int getTag() {
        return 770;
    }
}
