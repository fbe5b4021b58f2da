/*
 * Encodes an integer range as a TLV item with tag 0x0382, start under key 1 and end under key 2;
 * PARSER reads both back into a new IntRange as given.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntRange extends TlvItem {
    public int start;
    public int end;

    @Override
    public int getTag() {
        return 0x0382;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, start);
        ((TlvParcel) dest).putInt2(2, end);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            IntRange item = new IntRange();
            item.start = ((TlvParcel) src).getInt(1);
            item.end = ((TlvParcel) src).getInt(2);
            return item;
        }
    };
}
