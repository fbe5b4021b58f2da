package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * AckMessage — TLV item carrying a result code as field 127.
 *
 * Frame type constant: 0x0282 (642).
 */
public final class AckMessage extends TlvItem {

    /**
     * One int at tag 127. CodeMessage has the same layout, and only the frame type separates them.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            AckMessage obj = new AckMessage();
            obj.code = ((TlvParcel) parcel).getInt(127);
            return obj;
        }
    };

    public int code;

    @Override
    public final int getTag() {
        // Must equal the key 0x0282 under which MessageRegistry2 registers this FACTORY.
        return 0x0282;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, code);
    }
}
