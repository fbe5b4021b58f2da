/*
 * Encodes a row and column pair as a TLV item with tag 0x0303, row under key 1 and column under
 * key 2, with PARSER reading the same two keys back.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Position extends TlvItem {
    public int row;
    public int column;

    @Override
    public int getTag() {
        return 0x0303;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, row);
        ((TlvParcel) dest).putInt2(2, column);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Position item = new Position();
            item.row = ((TlvParcel) src).getInt(1);
            item.column = ((TlvParcel) src).getInt(2);
            return item;
        }
    };
}
