/*
 * Single-int TLV item with tag 0x103. writeTo puts code under field id 1 and CREATOR reads field 1
 * back into code. It has the same one-int layout as IntMessage and ShortIntMessage and differs
 * from them in its tag.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntCodeMessage extends TlvItem {
    public int code;

    @Override
    public final int getTag() {
        return 0x103;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntCodeMessage msg = new IntCodeMessage();
            msg.code = ((TlvParcel) parcel).getInt(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int val = this.code;
        ((TlvParcel) parcel).putInt2(1, val);
    }
}
