/*
 * Carries a single string token as a TLV item with tag 3074, stored under inner tag 1; TLV_CREATOR
 * and writeTo read and write that same tag.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TokenMessage
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            TokenMessage tokenMessage = new TokenMessage();
            tokenMessage.token = ((TlvParcel)commandCodec).getString(1);
            return tokenMessage;
        }
    };
    public String token;

    @Override
    public final int getTag() {
        return 3074;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        ((TlvParcel)commandCodec).putString(1, this.token);
    }
}
