/*
 * TLV message with tag 0x201 that carries one int code under key 1. The nested parser mirrors
 * writeTo to rebuild an instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ControlIntMessage extends TlvItem {
    public int code;

    @Override
    public int getTag() {
        return 0x201;
    }

    public ControlIntMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
    }


    public static final ControlIntMessageParser PARSER = new ControlIntMessageParser();

    /**
     * Casts the codec to TlvParcel, so any other codec type throws ClassCastException before a
     * field is read.
     */
    static final class ControlIntMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final ControlIntMessage myself = new ControlIntMessage();
            myself.code = ((TlvParcel) parcel).getInt(1);
            return myself;
        }
    }
}
