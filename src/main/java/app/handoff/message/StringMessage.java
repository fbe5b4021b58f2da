/*
 * Wraps one string, text, as the TLV item with tag 0x2001. writeTo puts it under field id 1 and
 * CREATOR reads getString(1) back into text, so a round trip restores the string unchanged.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringMessage extends TlvItem {
    public String text;

    @Override
    public final int getTag() {
        return 0x2001;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            StringMessage msg = new StringMessage();
            msg.text = ((TlvParcel) parcel).getString(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        String text = this.text;
        ((TlvParcel) parcel).putString(1, text);
    }
}
