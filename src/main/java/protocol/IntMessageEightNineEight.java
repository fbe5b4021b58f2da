/*
 * Wraps a single int, command, which writeTo stores under field 127 and FACTORY reads back from
 * field 127 into a new instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageEightNineEight extends TlvItem {

    public int command;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageEightNineEight msg = new IntMessageEightNineEight();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            msg.command = ((TlvParcel) codec).getInt(127);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 898;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.command);
    }
}
