/*
 * Carries two int arrays as a TLV item with tag 0x1501, secondary under key 2 and primary under
 * key 1, through putIntArray and getIntArray.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IndexPair extends TlvItem {
    public int[] secondary;
    public int[] primary;

    @Override
    public int getTag() {
        return 0x1501;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putIntArray(2, secondary);
        ((TlvParcel) dest).putIntArray(1, primary);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            IndexPair item = new IndexPair();
            item.secondary = ((TlvParcel) src).getIntArray(2);
            item.primary = ((TlvParcel) src).getIntArray(1);
            return item;
        }
    };
}
