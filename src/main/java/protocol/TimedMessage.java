package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * TimedMessage — TLV item carrying sender/recipient/timestamp/status fields.
 * Field tags: 1 = sender, 2 = recipient, 3 = timestamp (long), 4 = status (int).
 *
 * Frame type constant: 0x0302 (770).
 */
public final class TimedMessage extends TlvItem {

    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TimedMessage obj = new TimedMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.sender    = p.getString(1);
            obj.recipient = p.getString(2);
            // timestamp uses getLong and putLong2, the same long pair as DetailMessage.
            obj.timestamp = p.getLong(3);
            obj.status    = p.getInt(4);
            return obj;
        }
    };

    public String sender;
    public String recipient;
    public long   timestamp;
    public int    status;

    @Override
    public final int getTag() {
        // Same value as the 0x0302 key that MessageRegistry2 maps to EmptyMessageSevenSeven, so
        // that registry does not return this FACTORY.
        return 0x0302;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, sender);
        p.putString(2, recipient);
        p.putLong2(3, timestamp);
        p.putInt2(4, status);
    }
}
