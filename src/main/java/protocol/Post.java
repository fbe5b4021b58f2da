/*
 * Describes a post with kind, title, author, source, link and timestamp as a TLV item with tag
 * 0x0702. writeTo emits them under keys 1 to 6, and PARSER reads the same keys into a new Post,
 * taking the timestamp through getLong.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Post extends TlvItem {
    public int kind;
    public String title;
    public String author;
    public String source;
    public String link;
    public long timestamp;

    @Override
    public int getTag() {
        return 0x0702;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, kind);
        ((TlvParcel) dest).putString(2, title);
        ((TlvParcel) dest).putString(3, author);
        ((TlvParcel) dest).putString(4, source);
        ((TlvParcel) dest).putString(5, link);
        ((TlvParcel) dest).putLong2(6, timestamp);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Post item = new Post();
            item.kind = ((TlvParcel) src).getInt(1);
            item.title = ((TlvParcel) src).getString(2);
            item.author = ((TlvParcel) src).getString(3);
            item.source = ((TlvParcel) src).getString(4);
            item.link = ((TlvParcel) src).getString(5);
            item.timestamp = ((TlvParcel) src).getLong(6);
            return item;
        }
    };
}
