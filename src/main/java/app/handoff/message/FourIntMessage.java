/*
 * Carries four ints as the TLV item with tag 0x501 on field ids 1 to 4, and CREATOR reads them
 * back in the same order. MessageFactoryA and MessageFactoryC both register this CREATOR under
 * 0x501, so either factory decodes that tag into this class.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FourIntMessage extends TlvItem {
    public int first;
    public int second;
    public int third;
    public int fourth;

    @Override
    public final int getTag() {
        return 0x501;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            FourIntMessage msg = new FourIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.first = p.getInt(1);
            msg.second = p.getInt(2);
            msg.third = p.getInt(3);
            msg.fourth = p.getInt(4);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int first = this.first;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, first);
        p.putInt2(2, this.second);
        p.putInt2(3, this.third);
        p.putInt2(4, this.fourth);
    }
}
