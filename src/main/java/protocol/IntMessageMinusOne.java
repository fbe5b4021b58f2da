/*
 * Wraps one int, index, kept under field 1 on both the read side and the write side.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessageMinusOne extends TlvItem {

    /**
     * The value -1 holds only for instances made with new and not yet set. FACTORY overwrites it
     * with whatever getInt(1) returns, and writeTo sends -1 if index was never assigned.
     */
    public int index = -1;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            IntMessageMinusOne msg = new IntMessageMinusOne();
            msg.index = ((TlvParcel) codec).getInt(1);
            return msg;
        }
    };

    @Override
    public final int getTag() {
        return 8194;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.index);
    }
}
