package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * BinaryMessage — TLV item carrying a single bytes value as field 1.
 *
 * Frame type constant: 0x0103 (259).
 */
public final class BinaryMessage extends TlvItem {

    /**
     * Decodes tag 1 as bytes. The cast throws ClassCastException unless the codec passes a
     * TlvParcel.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            BinaryMessage obj = new BinaryMessage();
            obj.data = ((TlvParcel) parcel).getBytes(1);
            return obj;
        }
    };

    public byte[] data;

    @Override
    public final int getTag() {
        return 0x0103;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        // Tag 1 must stay the same as the getBytes(1) in FACTORY, or the bytes written here are
        // not the ones read back.
        p.putBytes(1, data);
    }
}
