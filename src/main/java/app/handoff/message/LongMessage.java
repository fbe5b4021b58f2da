/*
 * TLV message with tag 0x603 that carries a single long under key 1. MessageRegistry maps 0x603 to
 * its parser, which reads that key back with getLong.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class LongMessage extends TlvItem {

    public long value;

    public LongMessage() {
    }

    @Override
    public int getTag() {
        return 0x603;
    }


    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putLong2(1, value);
    }

    public static final LongMessageParser PARSER = new LongMessageParser();

    /**
     * The long is read with getLong to match putLong2, so the value is not narrowed to an int.
     */
    static final class LongMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final LongMessage myself = new LongMessage();
            myself.value = ((TlvParcel) parcel).getLong(1);
            return myself;
        }
    }


}
