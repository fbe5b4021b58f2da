/*
 * Carries name (string), first and second (ints) as the TLV item with tag 0x2901. Field ids start
 * at 0: name is on 0, first on 1 and second on 2. A peer must use the same zero-based numbering on
 * both write and read.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringIntIntMessage extends TlvItem {
    public String name;
    public int first;
    /**
     * The explicit 0 matches Java's default for int fields, so it changes nothing.
     */
    public int second = 0;

    @Override
    public final int getTag() {
        return 0x2901;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            StringIntIntMessage msg = new StringIntIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.name = p.getString(0);
            msg.first = p.getInt(1);
            msg.second = p.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        String name = this.name;
        TlvParcel p = (TlvParcel) parcel;
        p.putString(0, name);
        p.putInt2(1, this.first);
        p.putInt2(2, this.second);
    }
}
