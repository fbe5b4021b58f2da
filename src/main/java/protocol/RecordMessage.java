package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * RecordMessage — TLV item representing a record with mixed field types.
 *
 * Field layout:
 *   1 = id     (int)
 *   2 = name   (String)
 *   3 = count  (int)
 *   4 = mode   (int)
 *   5 = flags  (int)
 *   6 = level  (int)
 *   7 = size   (int)
 *
 * Only fields 1, 2, 3 and 5 are written.
 *
 * Frame type constant: 0x0102 (258).
 */
public final class RecordMessage extends TlvItem {

    /**
     * Reads all seven tags, including mode, level and size.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            RecordMessage obj = new RecordMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.id    = p.getInt(1);
            obj.name  = p.getString(2);
            obj.count = p.getInt(3);
            obj.mode  = p.getInt(4);
            obj.flags = p.getInt(5);
            obj.level = p.getInt(6);
            obj.size  = p.getInt(7);
            return obj;
        }
    };

    public int    id;
    public String name;
    public int    count;
    public int    mode;
    public int    flags;
    public int    level;
    public int    size;

    @Override
    public final int getTag() {
        // TextMessage returns the same 0x0102, so this tag alone does not identify this class.
        return 0x0102;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, id);
        p.putString(2, name);
        p.putInt2(3, count);
        p.putInt2(5, flags);
    }
}
