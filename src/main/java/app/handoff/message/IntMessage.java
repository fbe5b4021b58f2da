/*
 * Single-int TLV item with tag 0x2182. writeTo stores value under field id 1 with putInt2, and
 * CREATOR rebuilds it with getInt(1). It keeps the same layout as the other one-int messages, and
 * only the tag tells them apart.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessage extends TlvItem {
    public int value;

    @Override
    public final int getTag() {
        return 0x2182;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntMessage msg = new IntMessage();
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
