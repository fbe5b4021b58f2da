/*
 * Pairs a count with a label as a TLV item with tag 0x0383, count under key 127 and label under
 * key 1, read back by PARSER from those same keys.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Tally extends TlvItem {
    /**
     * Defaults of 0 and the empty string stand only until PARSER or other code overwrites them.
     */
    public int count = 0;
    public String label = "";

    @Override
    public int getTag() {
        return 0x0383;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, count);
        ((TlvParcel) dest).putString(1, label);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Tally item = new Tally();
            item.count = ((TlvParcel) src).getInt(127);
            item.label = ((TlvParcel) src).getString(1);
            return item;
        }
    };
}
