/*
 * Pairs two ints, mode and flags, with two strings, label and description, stored under fields 1
 * to 4 in that declared order. FACTORY and writeTo use identical numbers, so a value written under
 * one number is read back into the same member.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FourFieldIntMessage extends TlvItem {

    public int mode;
    public String label;
    public String description;
    public int flags;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            FourFieldIntMessage msg = new FourFieldIntMessage();
            // The cast throws ClassCastException for a codec that is not a TlvParcel.
            TlvParcel parcel = (TlvParcel) codec;
            msg.mode = parcel.getInt(1);
            msg.label = parcel.getString(2);
            msg.description = parcel.getString(3);
            msg.flags = parcel.getInt(4);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.mode);
        parcel.putString(2, this.label);
        parcel.putString(3, this.description);
        parcel.putInt2(4, this.flags);
    }

    @Override
    public final int getTag() {
        return 257;
    }
}
