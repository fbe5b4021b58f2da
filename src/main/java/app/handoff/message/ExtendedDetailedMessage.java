/*
 * Concrete DetailedMessage with tag 0x3282 that writes its four inherited fields under keys 1 to
 * 4: code, name, flags and label. Its parser reads the same keys back into a new instance, so both
 * sides must change together.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ExtendedDetailedMessage extends DetailedMessage {


    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
        ((TlvParcel) parcel).putString(2, name);
        ((TlvParcel) parcel).putInt2(3, flags);
        ((TlvParcel) parcel).putString(4, label);
    }

    /**
     * Public and exposed through PARSER. Strings are read from keys 2 and 4 and ints from keys 1
     * and 3, as writeTo puts them.
     */
    public static final class ExtendedDetailedMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final ExtendedDetailedMessage res = new ExtendedDetailedMessage();
            res.code = ((TlvParcel) parcel).getInt(1);
            res.name = ((TlvParcel) parcel).getString(2);
            res.flags = ((TlvParcel) parcel).getInt(3);
            res.label = ((TlvParcel) parcel).getString(4);
            return res;
        }
    }

    public static final ExtendedDetailedMessageParser PARSER = new ExtendedDetailedMessageParser();

    @Override
    public int getTag() {
        return 0x3282;
    }


}
