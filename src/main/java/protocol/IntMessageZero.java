/*
 * Wraps one integer, value, as the TLV item with tag 6402. FACTORY reads it from field tag 1, and
 * writeTo writes it back there.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageZero extends TlvItem {

    /**
     * Defaults to 0, so an unset instance sends 0 under field tag 1.
     */
    public int value = 0;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageZero msg = new IntMessageZero();
            msg.value = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 6402;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        int value = this.value;
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, value);
    }
}
