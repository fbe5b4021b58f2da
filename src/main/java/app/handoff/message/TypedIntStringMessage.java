/*
 * TypedMessage with tag 0x3202 and type 0. It inherits writeTo, which writes extraInt under key 1
 * and text under key 2, and its parser reads the same keys into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TypedIntStringMessage extends TypedMessage {
    public TypedIntStringMessage() {
        // Type 0 takes the constructor's default branch, so text starts as an empty string.
        super(0);
    }

    @Override
    public int getTag() {
        return 0x3202;
    }

    public static final TypedIntStringMessageParser PARSER = new TypedIntStringMessageParser();

    static final class TypedIntStringMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            TypedMessage res = new TypedIntStringMessage();
            res.extraInt = ((TlvParcel) parcel).getInt(1);
            res.text = ((TlvParcel) parcel).getString(2);

            return res;
        }
    }
}
