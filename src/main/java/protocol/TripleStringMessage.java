package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * TripleStringMessage — TLV item carrying three string values and two int values.
 * Field tags: 127 = kind, 1 = name, 2 = host, 3 = path, 4 = port.
 *
 * Frame type constant: 0x0982 (2434).
 */
public final class TripleStringMessage extends TlvItem {

    /**
     * Tag 127 is kind and tag 4 is port, both ints. Tags 1 to 3 are strings, and writeTo mirrors
     * this mapping.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TripleStringMessage obj = new TripleStringMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.kind = p.getInt(127);
            obj.name  = p.getString(1);
            obj.host = p.getString(2);
            obj.path = p.getString(3);
            obj.port = p.getInt(4);
            return obj;
        }
    };

    public int  kind;
    public String  name;
    public String  host;
    public String  path;
    public int port;

    @Override
    public final int getTag() {
        return 0x0982;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        // Written in the same tag order that FACTORY reads, 127 first.
        p.putInt2(127, kind);
        p.putString(1, name);
        p.putString(2, host);
        p.putString(3, path);
        p.putInt2(4, port);
    }
}
