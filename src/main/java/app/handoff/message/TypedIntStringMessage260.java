/*
 * TypedMessage variant with tag 0x104, whose constructor passes 1 to the super constructor.
 * CREATOR fills the inherited extraInt from field id 1 and text from field id 2. MessageFactoryB
 * maps 0x104 to this CREATOR.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TypedIntStringMessage260 extends TypedMessage {
    @Override
    public final int getTag() {
        return 0x104;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TypedMessage msg = new TypedIntStringMessage260();
            TlvParcel p = (TlvParcel) parcel;
            msg.extraInt = p.getInt(1);
            msg.text = p.getString(2);
            return msg;
        }
    };

    public TypedIntStringMessage260() {
        super(1);
    }
}
