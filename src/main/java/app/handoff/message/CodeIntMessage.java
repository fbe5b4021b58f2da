/*
 * TLV message with tag 0x22 that carries one int code, written and read under key 1.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class CodeIntMessage extends TlvItem {

    public int code;

    public CodeIntMessage() {
    }

    @Override
    public int getTag() {
        return 0x22;
    }


    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
    }

    public static final CodeIntMessageParser PARSER = new CodeIntMessageParser();

    /**
     * Decodes into a new instance from the same key writeTo uses. The cast throws
     * ClassCastException if the codec is not a TlvParcel.
     */
    static final class CodeIntMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final CodeIntMessage myself = new CodeIntMessage();
            myself.code = ((TlvParcel) parcel).getInt(1);
            return myself;
        }
    }


}
