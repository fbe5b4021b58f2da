/*
 * Wraps one int, sessionId, which writeTo stores under field 1 and FACTORY reads back from field 1
 * into a new instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageTwoFiveEight extends TlvItem {

    public int sessionId;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageTwoFiveEight msg = new IntMessageTwoFiveEight();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            msg.sessionId = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 258;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.sessionId);
    }
}
