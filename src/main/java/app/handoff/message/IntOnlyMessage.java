/*
 * TLV message with tag 0x1701 that carries one int under key 1. The parser mirrors writeTo by
 * reading that key into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntOnlyMessage extends TlvItem {
    public int code;

    @Override
    public int getTag() {
        return 0x1701;
    }

    public IntOnlyMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
    }


    public static final IntOnlyMessageParser PARSER = new IntOnlyMessageParser();

    /**
     * Casts the codec to TlvParcel, so another codec type throws ClassCastException.
     */
    static final class IntOnlyMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final IntOnlyMessage myself = new IntOnlyMessage();
            myself.code = ((TlvParcel) parcel).getInt(1);
            return myself;
        }
    }
}
