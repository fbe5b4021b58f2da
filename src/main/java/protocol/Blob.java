/*
 * Packs a versioned payload, its signature bytes and an expiry into a TLV item with tag 0x1102,
 * using keys 1 to 4 in that order; PARSER reads the same keys back, taking expiry with getLong to
 * match the putLong2 write.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Blob extends TlvItem {
    public int version;
    public byte[] payload;
    public byte[] signature;
    public long expiry;

    @Override
    public int getTag() {
        return 0x1102;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, version);
        ((TlvParcel) dest).putBytes(2, payload);
        ((TlvParcel) dest).putBytes(3, signature);
        ((TlvParcel) dest).putLong2(4, expiry);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Blob item = new Blob();
            item.version = ((TlvParcel) src).getInt(1);
            item.payload = ((TlvParcel) src).getBytes(2);
            item.signature = ((TlvParcel) src).getBytes(3);
            item.expiry = ((TlvParcel) src).getLong(4);
            return item;
        }
    };
}
