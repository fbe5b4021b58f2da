/*
 * Single-int TLV item with tag 0x1901. writeTo puts value under field id 1 and CREATOR reads the
 * same id back, so a round trip restores value unchanged. The layout matches the other one-int
 * messages; the tag is what differs.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntMessage6401 extends TlvItem {
    public int value;

    @Override
    public final int getTag() {
        return 0x1901;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntMessage6401 msg = new IntMessage6401();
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
