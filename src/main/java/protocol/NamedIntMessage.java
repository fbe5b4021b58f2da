package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * NamedIntMessage — TLV item carrying a name string and an int value.
 *
 * Field layout:
 *   1 = name   (String)
 *   2 = value  (int)
 *
 * Frame type constant: 0x0201 (513).
 */
public final class NamedIntMessage extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            NamedIntMessage obj = new NamedIntMessage();
            TlvParcel p = (TlvParcel) parcel;
            // name is at tag 1 and value at tag 2. writeTo keeps this pairing.
            obj.name  = p.getString(1);
            obj.value = p.getInt(2);
            return obj;
        }
    };

    public String name;
    public int    value;

    @Override
    public final int getTag() {
        // IndexMessage returns the same 0x0201, so the tag alone does not identify this class.
        return 0x0201;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, name);
        p.putInt2(2, value);
    }
}
