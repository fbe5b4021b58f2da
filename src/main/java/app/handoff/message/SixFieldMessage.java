/*
 * Carries six mixed fields as the TLV item with tag 0x1801: code (int, id 1), name (string, id 2),
 * timestamp (long, id 3), payload (bytes, id 4), extra (string, id 5) and flags (int, id 6). Each
 * id uses a type-specific put and get pair, such as putLong2 and getLong for timestamp, so a
 * reader must use the matching getter on each id.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SixFieldMessage extends TlvItem {
    public int code;
    public String name;
    public long timestamp;
    public byte[] payload;
    public String extra;
    public int flags;

    @Override
    public final int getTag() {
        return 0x1801;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            SixFieldMessage msg = new SixFieldMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.code = p.getInt(1);
            msg.name = p.getString(2);
            msg.timestamp = p.getLong(3);
            msg.payload = p.getBytes(4);
            msg.extra = p.getString(5);
            msg.flags = p.getInt(6);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        int code = this.code;
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, code);
        p.putString(2, this.name);
        // timestamp is a long, so it needs putLong2 rather than putInt2; the int form could not
        // hold values above 2147483647.
        p.putLong2(3, this.timestamp);
        p.putBytes(4, this.payload);
        p.putString(5, this.extra);
        p.putInt2(6, this.flags);
    }
}
