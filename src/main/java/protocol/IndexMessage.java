package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * IndexMessage — TLV item carrying a single int index as field 1.
 *
 * Frame type constant: 0x0201 (513).
 */
public final class IndexMessage extends TlvItem {

    /**
     * One int at tag 1.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            IndexMessage obj = new IndexMessage();
            obj.index = ((TlvParcel) parcel).getInt(1);
            return obj;
        }
    };

    public int index;

    @Override
    public final int getTag() {
        // NamedIntMessage returns the same 0x0201 and puts a string at tag 1, where this class has
        // an int.
        return 0x0201;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, index);
    }
}
