/*
 * Holds one text string as a TLV item with tag 0x1601, written under key 1 by writeTo and read
 * from key 1 by PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Note extends TlvItem {
    public String text;

    @Override
    public int getTag() {
        return 0x1601;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putString(1, text);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Note item = new Note();
            item.text = ((TlvParcel) src).getString(1);
            return item;
        }
    };
}
