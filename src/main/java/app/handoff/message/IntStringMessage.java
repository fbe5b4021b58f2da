/*
 * TLV message with tag 0x2a01 that pairs an int code under key 1 with a string name under key 2.
 * writeTo and the parser use matching keys and types.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntStringMessage extends TlvItem {
    public int code;
    public String name;

    @Override
    public int getTag() {
        return 0x2a01;
    }

    public IntStringMessage() {
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, code);
        ((TlvParcel) parcel).putString(2, name);
    }


    public static final IntStringMessageParser PARSER = new IntStringMessageParser();

    /**
     * Public parser that reads key 1 with getInt and key 2 with getString, mirroring the putInt2
     * and putString calls in writeTo.
     */
    public static final class IntStringMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final IntStringMessage myself = new IntStringMessage();
            myself.code = ((TlvParcel) parcel).getInt(1);
            myself.name = ((TlvParcel) parcel).getString(2);
            return myself;
        }
    }
}
