/*
 * Holds a rectangle's top, left, bottom and right edges as a TLV item with tag 0x2301, writing
 * them under keys 1 to 4 and reading them back in the same order through PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Bounds extends TlvItem {
    /**
     * Each edge starts at -1 until set; PARSER overwrites all four with whatever getInt returns
     * for keys 1 to 4.
     */
    public int top = -1;
    public int left = -1;
    public int bottom = -1;
    public int right = -1;

    @Override
    public int getTag() {
        return 0x2301;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, top);
        ((TlvParcel) dest).putInt2(2, left);
        ((TlvParcel) dest).putInt2(3, bottom);
        ((TlvParcel) dest).putInt2(4, right);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Bounds item = new Bounds();
            item.top = ((TlvParcel) src).getInt(1);
            item.left = ((TlvParcel) src).getInt(2);
            item.bottom = ((TlvParcel) src).getInt(3);
            item.right = ((TlvParcel) src).getInt(4);
            return item;
        }
    };
}
