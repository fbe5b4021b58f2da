/*
 * TLV message with tag 0x201 that carries one string. Unlike the other messages here, it sits
 * under key 0. HandoffMessageFactory registers its parser for 0x201.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public class StringValueMessage extends TlvItem {
    public String text;

    public StringValueMessage() {
    }

    @Override
    public int getTag() {
        return 0x201;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putString(0, text);
    }


    public static final StringValueMessageParser PARSER = new StringValueMessageParser();

    private static final class StringValueMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            StringValueMessage myself = new StringValueMessage();
            // Reads key 0 to match writeTo.
            myself.text = ((TlvParcel) parcel).getString(0);
            return myself;
        }
    }


}
