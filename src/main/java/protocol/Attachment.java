/*
 * Moves one attachment record through the TLV codec under tag 0x0282. writeTo casts the codec to
 * TlvParcel and emits six fields, kind under key 127 and the rest under keys 1 to 5. PARSER
 * rebuilds a new Attachment by reading each key back into the matching field.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Attachment extends TlvItem {
    public int kind;
    public int index;
    public byte[] thumbnail;
    public byte[] content;
    public String fileName;
    public int size;

    @Override
    public int getTag() {
        return 0x0282;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, kind);
        ((TlvParcel) dest).putInt2(1, index);
        ((TlvParcel) dest).putBytes(2, thumbnail);
        ((TlvParcel) dest).putBytes(3, content);
        ((TlvParcel) dest).putString(4, fileName);
        ((TlvParcel) dest).putInt2(5, size);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Attachment item = new Attachment();
            item.kind = ((TlvParcel) src).getInt(127);
            item.index = ((TlvParcel) src).getInt(1);
            item.thumbnail = ((TlvParcel) src).getBytes(2);
            item.content = ((TlvParcel) src).getBytes(3);
            item.fileName = ((TlvParcel) src).getString(4);
            item.size = ((TlvParcel) src).getInt(5);
            return item;
        }
    };
}
