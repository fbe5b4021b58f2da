package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * FrameMessage — TLV item carrying frame metadata and a trailing blob.
 *
 * Field layout:
 *   127 = type     (int)
 *   1 = name       (String)
 *   2 = tag        (String)
 *   3 = width      (int)
 *   4 = height     (int)
 *   5 = depth      (int)
 *   6 = duration   (long)
 *   7 = body       (byte[], trailing blob)
 *
 * Frame type constant: 0x0382 (898).
 */
public final class FrameMessage extends TlvItem {

    /**
     * Tag 127 is type and tags 1 to 7 follow. duration is a long read by getLong, and body bytes
     * come last.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            FrameMessage obj = new FrameMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.type   = p.getInt(127);
            obj.name  = p.getString(1);
            obj.tag   = p.getString(2);
            obj.width     = p.getInt(3);
            obj.height    = p.getInt(4);
            obj.depth     = p.getInt(5);
            obj.duration   = p.getLong(6);
            obj.body = p.getBytes(7);
            return obj;
        }
    };

    public int    type;
    public String name;
    public String tag;
    public int    width;
    public int    height;
    public int    depth;
    public long   duration;
    public byte[] body;

    @Override
    public final int getTag() {
        // Same value as the 0x0382 key that MessageRegistry2 maps to IntMessageEightNineEight, so
        // that registry does not return this FACTORY.
        return 0x0382;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, type);
        p.putString(1, name);
        p.putString(2, tag);
        p.putInt2(3, width);
        p.putInt2(4, height);
        p.putInt2(5, depth);
        p.putLong2(6, duration);
        // body is written last, matching its position in the read order.
        p.putBytes(7, body);
    }
}
