package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * ExtendedMessage — TLV item carrying metadata.
 *
 * Field layout:
 *   1 = id        (int)
 *   2 = name      (String)
 *   3 = email     (String)
 *   4 = phone     (String)
 *   5 = address   (String)
 *   6 = timestamp (long)
 *   7 = width     (int)
 *   8 = height    (int)
 *   9 = depth     (int)
 *   10 = weight   (int)
 *   11 = count    (int)
 *   12 = label    (String)
 *   13 = icon     (bytes)
 *
 * Frame type constant: 0x0601 (1537).
 */
public final class ExtendedMessage extends TlvItem {

    /**
     * Tags 1 to 13 are read in ascending order. writeTo writes the same tags with matching types,
     * so a tag change is needed on both sides.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            ExtendedMessage obj = new ExtendedMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.id         = p.getInt(1);
            obj.name        = p.getString(2);
            obj.email        = p.getString(3);
            obj.phone      = p.getString(4);
            obj.address      = p.getString(5);
            // timestamp is read with getUnsignedInt into a long and written with putLongValue,
            // unlike the getLong and putLong2 pair used elsewhere. Change both together.
            obj.timestamp = p.getUnsignedInt(6);
            obj.width         = p.getInt(7);
            obj.height        = p.getInt(8);
            obj.depth     = p.getInt(9);
            obj.weight         = p.getInt(10);
            obj.count         = p.getInt(11);
            obj.label     = p.getString(12);
            // The bytes at tag 13 are the last field read and the last written.
            obj.icon  = p.getBytes(13);
            return obj;
        }
    };

    public int     id;
    public String  name;
    public String  email;
    public String  phone;
    public String  address;
    public long    timestamp;
    public int     width;
    public int     height;
    public int     depth;
    public int     weight;
    public int     count;
    public String  label;
    public byte[]  icon;

    @Override
    public final int getTag() {
        return 0x0601;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, id);
        p.putString(2, name);
        p.putString(3, email);
        p.putString(4, phone);
        p.putString(5, address);
        p.putLongValue(6, timestamp);
        p.putInt2(7, width);
        p.putInt2(8, height);
        p.putInt2(9, depth);
        p.putInt2(10, weight);
        p.putInt2(11, count);
        p.putString(12, label);
        p.putBytes(13, icon);
    }
}
