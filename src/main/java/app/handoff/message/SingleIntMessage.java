/*
 * TLV message with tag 0x703 that carries one int under key 1. It is decoded by the parser
 * MessageRegistry registers for 0x703.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class SingleIntMessage extends TlvItem {
    public int value;

    @Override
    public int getTag() {
        return 0x703;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, value);
    }

    public static final SingleIntMessageParser PARSER = new SingleIntMessageParser();

    /**
     * Public and non-final, unlike most parsers here, so it can be subclassed.
     */
    public static class SingleIntMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final SingleIntMessage myself = new SingleIntMessage();
            myself.value = ((TlvParcel) parcel).getInt(1);
            return myself;
        }
    }


}
