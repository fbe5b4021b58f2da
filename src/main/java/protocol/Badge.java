/*
 * Encodes a level and a text label as a TLV item with tag 0x0182, level under key 127 and text
 * under key 1, and PARSER decodes the same two keys into a new Badge.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Badge extends TlvItem {
    public int level;
    public String text;

    @Override
    public int getTag() {
        return 0x0182;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, level);
        ((TlvParcel) dest).putString(1, text);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Badge item = new Badge();
            item.level = ((TlvParcel) src).getInt(127);
            item.text = ((TlvParcel) src).getString(1);
            return item;
        }
    };
}
