package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Carries four ints, code, mode, level and flags, on field ids 1 to 4, followed by the string
 * label on id 5, as the TLV item with tag 0x2101. CREATOR uses getInt for ids 1 to 4 and getString
 * for id 5, mirroring writeTo, so the type used on each id must match on both sides.
 */
public final class QuadIntStringMessage extends TlvItem {
    public int code;
    public int mode;
    public int level;
    public int flags;
    public String label;

    @Override
    public final int getTag() {
        return 0x2101;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            QuadIntStringMessage msg = new QuadIntStringMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.code = p.getInt(1);
            msg.mode = p.getInt(2);
            msg.level = p.getInt(3);
            msg.flags = p.getInt(4);
            msg.label = p.getString(5);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, this.code);
        p.putInt2(2, this.mode);
        p.putInt2(3, this.level);
        p.putInt2(4, this.flags);
        p.putString(5, this.label);
    }
}
