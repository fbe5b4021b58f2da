package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * BlobMessage — TLV item carrying a data blob with metadata.
 *
 * Field layout:
 *   1 = sequence (int)
 *   2 = key      (String)
 *   3 = version  (int)
 *   4 = payload  (bytes)
 *   5 = expiry   (int)
 *   6 = flags    (int)
 *
 * Default field values:
 *   sequence = -1
 *   version = -1
 *   expiry = -1
 *
 * Frame type constant: 0x0A01 (2561).
 */
public final class BlobMessage extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            BlobMessage obj = new BlobMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.sequence    = p.getInt(1);
            obj.key      = p.getString(2);
            obj.version      = p.getInt(3);
            obj.payload       = p.getBytes(4);
            obj.expiry    = p.getInt(5);
            obj.flags = p.getInt(6);
            return obj;
        }
    };

    public int    sequence;
    public String key;
    public int    version;
    public byte[] payload;
    public int    expiry;
    public int    flags;

    /**
     * The -1 defaults matter only for objects built with new and written without setting these
     * fields. FACTORY overwrites all six fields from the parcel.
     */
    public BlobMessage() {
        this.sequence    = -1;
        this.version = -1;
        this.expiry = -1;
    }

    @Override
    public final int getTag() {
        return 0x0A01;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        // With nothing set, a new BlobMessage writes -1 at tags 1, 3 and 5 and 0 at tag 6.
        p.putInt2(1, sequence);
        p.putString(2, key);
        p.putInt2(3, version);
        p.putBytes(4, payload);
        p.putInt2(5, expiry);
        p.putInt2(6, flags);
    }
}
