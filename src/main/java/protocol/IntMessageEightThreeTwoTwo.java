/*
 * Wraps one int, channel, which writeTo stores under field 1 and FACTORY reads back from field 1.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageEightThreeTwoTwo extends TlvItem {

    /**
     * The explicit 0 is the same as Java's default for int, and FACTORY replaces it with whatever
     * getInt(1) returns.
     */
    public int channel = 0;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageEightThreeTwoTwo msg = new IntMessageEightThreeTwoTwo();
            msg.channel = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 8322;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.channel);
    }
}
