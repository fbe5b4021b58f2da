/*
 * Carries five ints as the TLV item with tag 0x3001. Unlike most of its siblings, its field ids
 * run from 0 to 4 rather than starting at 1. Both CREATOR and writeTo use that numbering, so a
 * peer that encodes this tag must put first under id 0 and fifth under id 4.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FiveIntMessage extends TlvItem {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;

    @Override
    public final int getTag() {
        return 0x3001;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            FiveIntMessage msg = new FiveIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            // Ids start at 0 here; reading from 1 would shift every value by one field.
            msg.first = p.getInt(0);
            msg.second = p.getInt(1);
            msg.third = p.getInt(2);
            msg.fourth = p.getInt(3);
            msg.fifth = p.getInt(4);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int first = this.first;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(0, first);
        p.putInt2(1, this.second);
        p.putInt2(2, this.third);
        p.putInt2(3, this.fourth);
        p.putInt2(4, this.fifth);
    }
}
