/*
 * Single-int TLV item with tag 0x701, with value stored under field id 1 and read back from it.
 * MessageFactoryC registers this CREATOR under 0x701, so that factory turns incoming items with
 * this tag into this class.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessage1793 extends TlvItem {
    public int value;

    @Override
    public final int getTag() {
        return 0x701;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntMessage1793 msg = new IntMessage1793();
            msg.value = ((TlvParcel) parcel).getInt(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int val = this.value;
        ((TlvParcel) parcel).putInt2(1, val);
    }
}
