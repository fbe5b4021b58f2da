/*
 * Pairs an int id with a byte array payload as the TLV item with tag 0x3303. id goes under field 1
 * via putInt2 and payload under field 2 via putBytes, and CREATOR reads them back with getInt and
 * getBytes on the same ids.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntAndBytesMessage extends TlvItem {
    public int id;
    public byte[] payload;

    @Override
    public final int getTag() {
        return 0x3303;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IntAndBytesMessage msg = new IntAndBytesMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.id = p.getInt(1);
            msg.payload = p.getBytes(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int id = this.id;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, id);
        p.putBytes(2, this.payload);
    }
}
