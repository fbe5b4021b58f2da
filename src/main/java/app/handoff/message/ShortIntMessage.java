/*
 * Single-int TLV item with tag 0x28, with value written under field id 1 and read back from field
 * 1. It has the same layout as the other one-int messages, and its small tag is what separates it
 * from them.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ShortIntMessage extends TlvItem {
    public int value;

    @Override
    public final int getTag() {
        return 0x28;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ShortIntMessage msg = new ShortIntMessage();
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
