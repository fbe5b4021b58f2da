/*
 * Describes a notice with a kind, title, subtitle, link, image link and timestamp as a TLV item
 * with tag 0x0701. writeTo emits the six fields under keys 1 to 6, and PARSER reads them back into
 * a new Notice in the same order.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Notice extends TlvItem {
    public int kind;
    public String title;
    public String subtitle;
    public String url;
    public String imageUrl;
    /**
     * The only long field, written with putLong2 and read with getLong under key 6.
     */
    public long timestamp;

    @Override
    public int getTag() {
        return 0x0701;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, kind);
        ((TlvParcel) dest).putString(2, title);
        ((TlvParcel) dest).putString(3, subtitle);
        ((TlvParcel) dest).putString(4, url);
        ((TlvParcel) dest).putString(5, imageUrl);
        ((TlvParcel) dest).putLong2(6, timestamp);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Notice item = new Notice();
            item.kind = ((TlvParcel) src).getInt(1);
            item.title = ((TlvParcel) src).getString(2);
            item.subtitle = ((TlvParcel) src).getString(3);
            item.url = ((TlvParcel) src).getString(4);
            item.imageUrl = ((TlvParcel) src).getString(5);
            item.timestamp = ((TlvParcel) src).getLong(6);
            return item;
        }
    };
}
