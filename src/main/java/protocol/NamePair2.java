/*
 * Carries two strings, first and second, as a TLV item with tag 0x0301; writeTo stores them under
 * keys 1 and 2, and PARSER reads those keys back into a new NamePair2.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class NamePair2 extends TlvItem {
    public String first;
    public String second;

    @Override
    public int getTag() {
        return 0x0301;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putString(1, first);
        ((TlvParcel) dest).putString(2, second);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            NamePair2 item = new NamePair2();
            item.first = ((TlvParcel) src).getString(1);
            item.second = ((TlvParcel) src).getString(2);
            return item;
        }
    };
}
