/*
 * Wraps one int, status, which writeTo stores under field 1 and FACTORY reads back from field 1.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageSixFiveThreeZero extends TlvItem {

    /**
     * The explicit 0 matches Java's int default, and FACTORY replaces it with whatever getInt(1)
     * returns.
     */
    public int status = 0;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageSixFiveThreeZero msg = new IntMessageSixFiveThreeZero();
            msg.status = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 6530;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.status);
    }
}
