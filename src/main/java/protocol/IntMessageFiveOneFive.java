/*
 * Wraps one int, reason, which writeTo stores under field 1 and FACTORY reads back from field 1
 * into a fresh instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageFiveOneFive extends TlvItem {

    public int reason;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageFiveOneFive msg = new IntMessageFiveOneFive();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            msg.reason = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 515;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.reason);
    }
}
