/*
 * Wraps one byte array as the TLV item with tag 0x601, stored under field id 1 by putBytes and
 * read back by getBytes. MessageFactoryC maps tag 0x601 to this CREATOR, so incoming items with
 * that tag are rebuilt here.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ByteArrayMessage extends TlvItem {
    public byte[] data;

    @Override
    public final int getTag() {
        return 0x601;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ByteArrayMessage msg = new ByteArrayMessage();
            msg.data = ((TlvParcel) parcel).getBytes(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        byte[] data = this.data;
        ((TlvParcel) parcel).putBytes(1, data);
    }
}
