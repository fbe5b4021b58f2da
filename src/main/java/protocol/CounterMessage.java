package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * CounterMessage — TLV item carrying two int values.
 * Field tags: 127 = sequence, 1 = offset.
 *
 * Frame type constant: 0x0981 (2433).
 */
public final class CounterMessage extends TlvItem {

    /**
     * Tag 127 holds sequence and tag 1 holds offset. writeTo uses the same pairing.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            CounterMessage obj = new CounterMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.sequence = p.getInt(127);
            obj.offset   = p.getInt(1);
            return obj;
        }
    };

    public int sequence;
    public int offset;

    /**
     * Zeroes equal Java's int defaults, and FACTORY overwrites both fields.
     */
    public CounterMessage() {
        this.sequence = 0;
        this.offset   = 0;
    }

    @Override
    public final int getTag() {
        return 0x0981;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(127, sequence);
        p.putInt2(1, offset);
    }
}
