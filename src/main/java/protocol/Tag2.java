/*
 * Carries a numeric code and a text under tag 0x0401, written as fields 1 and 2 and read back by
 * the same numbers.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Tag2 extends TlvItem {
    public int code;
    public String text;

    @Override
    public int getTag() {
        return 0x0401;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, code);
        ((TlvParcel) dest).putString(2, text);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            // The casts below fail with a ClassCastException if src is not a TlvParcel.
            Tag2 item = new Tag2();
            item.code = ((TlvParcel) src).getInt(1);
            item.text = ((TlvParcel) src).getString(2);
            return item;
        }
    };
}
