/*
 * Two-int TLV item with tag 0x401, with first on field id 1 and second on field id 2.
 * MessageFactoryC maps 0x401 to this CREATOR, so that factory decodes incoming items with this tag
 * into this class.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TwoIntMessage extends TlvItem {
    public int first;
    public int second;

    @Override
    public final int getTag() {
        return 0x401;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TwoIntMessage msg = new TwoIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.first = p.getInt(1);
            msg.second = p.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int first = this.first;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, first);
        p.putInt2(2, this.second);
    }
}
