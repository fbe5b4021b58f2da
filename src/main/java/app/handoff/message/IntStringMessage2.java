package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Pairs an int code with a string text as the TLV item with tag 0xa03. code is written by putInt2
 * under field 1 and text by putString under field 2, and CREATOR reads them back with getInt(1)
 * and getString(2).
 */
public final class IntStringMessage2 extends TlvItem {
    public int code;
    public String text;

    @Override
    public final int getTag() {
        return 0xa03;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntStringMessage2 msg = new IntStringMessage2();
            TlvParcel p = (TlvParcel) parcel;
            msg.code = p.getInt(1);
            msg.text = p.getString(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int code = this.code;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, code);
        p.putString(2, this.text);
    }
}
