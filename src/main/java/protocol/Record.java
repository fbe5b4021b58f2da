/*
 * Maps a twelve-field record to and from a tag-0x0202 item. writeTo stores each field under its
 * own number, and PARSER reads each one back by that same number. Both sides cast the codec to
 * TlvParcel, so any other CommandCodec type fails with a ClassCastException.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Record extends TlvItem {
    public int id;
    public byte[] data;
    public String title;
    public String description;
    public String author;
    public int type;
    public long createdAt;
    public String tag;
    public String category;
    public String source;
    public String link;
    public int rank;

    @Override
    public int getTag() {
        return 0x0202;
    }

    /**
     * Field numbers 1 to 12 follow the order in which the fields are declared. Changing a number
     * here without changing the matching read in PARSER would mismatch that field.
     */
    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, id);
        ((TlvParcel) dest).putBytes(2, data);
        ((TlvParcel) dest).putString(3, title);
        ((TlvParcel) dest).putString(4, description);
        ((TlvParcel) dest).putString(5, author);
        ((TlvParcel) dest).putInt2(6, type);
        ((TlvParcel) dest).putLong2(7, createdAt);
        ((TlvParcel) dest).putString(8, tag);
        ((TlvParcel) dest).putString(9, category);
        ((TlvParcel) dest).putString(10, source);
        ((TlvParcel) dest).putString(11, link);
        ((TlvParcel) dest).putInt2(12, rank);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            // Starts from an empty record and fills every field from the parcel by number, so
            // these numbers must agree with writeTo.
            Record item = new Record();
            item.id = ((TlvParcel) src).getInt(1);
            item.data = ((TlvParcel) src).getBytes(2);
            item.title = ((TlvParcel) src).getString(3);
            item.description = ((TlvParcel) src).getString(4);
            item.author = ((TlvParcel) src).getString(5);
            item.type = ((TlvParcel) src).getInt(6);
            item.createdAt = ((TlvParcel) src).getLong(7);
            item.tag = ((TlvParcel) src).getString(8);
            item.category = ((TlvParcel) src).getString(9);
            item.source = ((TlvParcel) src).getString(10);
            item.link = ((TlvParcel) src).getString(11);
            item.rank = ((TlvParcel) src).getInt(12);
            return item;
        }
    };
}
