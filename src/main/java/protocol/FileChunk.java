/*
 * Carries one slice of a named file as a TLV item with tag 0x0202: name, offset, length and the
 * data bytes go under keys 1 to 4, and PARSER reads those keys back into a new FileChunk.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FileChunk extends TlvItem {
    public String name;
    public int offset;
    /**
     * offset and length travel as their own int keys, separate from the data bytes under key 4.
     */
    public int length;
    public byte[] data;

    @Override
    public int getTag() {
        return 0x0202;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putString(1, name);
        ((TlvParcel) dest).putInt2(2, offset);
        ((TlvParcel) dest).putInt2(3, length);
        ((TlvParcel) dest).putBytes(4, data);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            FileChunk item = new FileChunk();
            item.name = ((TlvParcel) src).getString(1);
            item.offset = ((TlvParcel) src).getInt(2);
            item.length = ((TlvParcel) src).getInt(3);
            item.data = ((TlvParcel) src).getBytes(4);
            return item;
        }
    };
}
