package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * TextMessage — TLV item carrying a single string value as field 1.
 *
 * Frame type constant: 0x0102 (258).
 */
public final class TextMessage extends TlvItem {

    /**
     * One string at tag 1.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TextMessage obj = new TextMessage();
            obj.text = ((TlvParcel) parcel).getString(1);
            return obj;
        }
    };

    public String text;

    @Override
    public final int getTag() {
        // RecordMessage returns the same 0x0102, so the tag alone does not identify this class.
        return 0x0102;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, text);
    }
}
