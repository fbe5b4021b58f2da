/*
 * Encodes a width and height as a TLV item with tag 0x1401, width under key 1 and height under key
 * 2; PARSER reads both back into a new Size.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Size extends TlvItem {
    /**
     * Both start at 0 until set in code or by PARSER.
     */
    public int width = 0;
    public int height = 0;

    @Override
    public int getTag() {
        return 0x1401;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, width);
        ((TlvParcel) dest).putInt2(2, height);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Size item = new Size();
            item.width = ((TlvParcel) src).getInt(1);
            item.height = ((TlvParcel) src).getInt(2);
            return item;
        }
    };
}
