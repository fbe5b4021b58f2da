/*
 * Sends one nonce as a TLV item with tag 0x0782; it sits under key 127 both in writeTo and in
 * PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Pong extends TlvItem {
    public int nonce;

    @Override
    public int getTag() {
        return 0x0782;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, nonce);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Pong item = new Pong();
            item.nonce = ((TlvParcel) src).getInt(127);
            return item;
        }
    };
}
