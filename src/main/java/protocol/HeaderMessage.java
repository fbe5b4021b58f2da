package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * HeaderMessage — TLV item carrying header metadata.
 *
 * Field layout:
 *   127 = kind   (int)
 *   1 = version  (int)
 *   2 = host     (String)
 *   3 = path     (String)
 *   4 = agent    (String)
 *   5 = referrer (String)
 *   6 = created  (long)
 *
 * Frame type constant: 0x0681 (1665).
 */
public final class HeaderMessage extends TlvItem {

    /**
     * Tag 127 holds kind, and tags 1 to 6 follow in ascending order. writeTo uses the same tags
     * and types.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            HeaderMessage obj = new HeaderMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.kind   = p.getInt(127);
            obj.version      = p.getInt(1);
            obj.host    = p.getString(2);
            obj.path      = p.getString(3);
            obj.agent = p.getString(4);
            obj.referrer  = p.getString(5);
            // created is read with getUnsignedInt into a long and written with putLongValue, as in
            // ExtendedMessage. Keep the pair matched.
            obj.created = p.getUnsignedInt(6);
            return obj;
        }
    };

    public int    kind;
    public int    version;
    public String host;
    public String path;
    public String agent;
    public String referrer;
    public long   created;

    @Override
    public final int getTag() {
        return 0x0681;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, kind);
        p.putInt2(1, version);
        p.putString(2, host);
        p.putString(3, path);
        p.putString(4, agent);
        p.putString(5, referrer);
        p.putLongValue(6, created);
    }
}
