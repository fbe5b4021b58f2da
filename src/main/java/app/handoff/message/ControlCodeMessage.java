/*
 * TLV message with tag 0x501 that carries one int code under key 1. Its parser reads that key back
 * into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ControlCodeMessage extends TlvItem {
    public int code;

    @Override
    public int getTag() {
        return 0x501;
    }

    public ControlCodeMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
    }


    public static final ControlCodeMessageParser PARSER = new ControlCodeMessageParser();


    /**
     * The key read here must stay equal to the one writeTo uses, or decoded messages lose their
     * code.
     */
    static final class ControlCodeMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final ControlCodeMessage myself = new ControlCodeMessage();
            myself.code = ((TlvParcel) parcel).getInt(1);
            return myself;
        }
    }
}
