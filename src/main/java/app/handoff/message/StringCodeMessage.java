/*
 * Wraps one string, code, as the TLV item with tag 0x2982, using putString under field id 1 and
 * getString(1) to read it back. Even though the field is named code, it is encoded as a string,
 * not an int.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringCodeMessage extends TlvItem {
    public String code;

    @Override
    public final int getTag() {
        return 0x2982;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            StringCodeMessage msg = new StringCodeMessage();
            msg.code = ((TlvParcel) parcel).getString(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        String code = this.code;
        ((TlvParcel) parcel).putString(1, code);
    }
}
