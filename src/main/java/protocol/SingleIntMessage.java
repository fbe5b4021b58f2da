/*
 * Wraps one int, result, which writeTo stores under field 127 and FACTORY reads back from field
 * 127 into a new instance.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SingleIntMessage extends TlvItem {

    public int result;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            SingleIntMessage msg = new SingleIntMessage();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            msg.result = ((TlvParcel) codec).getInt(127);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 1154;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.result);
    }
}
