package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * CodeMessage — TLV item carrying a numeric code as field 127.
 *
 * Frame type constant: 0x0A82 (2690).
 */
public final class CodeMessage extends TlvItem {

    /**
     * The only field sits at tag 127, not 1, and writeTo uses 127 too. AckMessage has the same
     * layout under 0x0282.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            CodeMessage obj = new CodeMessage();
            obj.code = ((TlvParcel) parcel).getInt(127);
            return obj;
        }
    };

    public int code;

    @Override
    public final int getTag() {
        return 0x0A82;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, code);
    }
}
