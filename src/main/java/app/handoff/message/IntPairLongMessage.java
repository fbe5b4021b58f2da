/*
 * TLV message with tag 0x2601 that carries two ints under keys 1 and 2 and a long under key 3. The
 * parser reads the same keys back. Because timestamp starts at 0, an instance sent without setting
 * it writes zero.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntPairLongMessage extends TlvItem {
    public int first;
    public int second;
    public long timestamp = 0;

    @Override
    public int getTag() {
        return 0x2601;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, this.first);
        ((TlvParcel) parcel).putInt2(2, this.second);
        ((TlvParcel) parcel).putLong2(3, this.timestamp);
    }

    /**
     * Keys and types here must stay aligned with writeTo: ints at keys 1 and 2, and a long at key
     * 3.
     */
    static final class IntPairLongMessageParser implements TlvItem.Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final IntPairLongMessage myself = new IntPairLongMessage();
            myself.first = ((TlvParcel) parcel).getInt(1);
            myself.second = ((TlvParcel) parcel).getInt(2);
            myself.timestamp = ((TlvParcel) parcel).getLong(3);
            return myself;
        }
    }

    public static final IntPairLongMessageParser PARSER = new IntPairLongMessageParser();
}
