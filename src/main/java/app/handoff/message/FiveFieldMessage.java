/*
 * Holds code, name, address, port and mode as the TLV item with tag 0x2801, on field ids 1 to 5 in
 * that order. CREATOR reads exactly the ids that writeTo writes, using getInt for the three ints
 * and getString for the two strings, so both sides must change together when a field is added or
 * renumbered.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FiveFieldMessage extends TlvItem {
    public int code;
    public String name;
    public String address;
    public int port;
    public int mode;

    @Override
    public final int getTag() {
        return 0x2801;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            FiveFieldMessage msg = new FiveFieldMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.code = p.getInt(1);
            msg.name = p.getString(2);
            msg.address = p.getString(3);
            msg.port = p.getInt(4);
            msg.mode = p.getInt(5);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int code = this.code;
        // The cast only works for a TlvParcel; any other CommandCodec passed in throws
        // ClassCastException before anything is written.
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, code);
        p.putString(2, this.name);
        p.putString(3, this.address);
        p.putInt2(4, this.port);
        p.putInt2(5, this.mode);
    }
}
