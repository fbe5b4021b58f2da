/*
 * TLV message with tag 0x0582 (registered in MessageFactory as 1410) that carries a single int
 * code under field id 0x007f. FACTORY reads that id and writeTo writes it, so both sides must keep
 * the same id.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class AckMessage extends TlvItem {

    public int code;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator<AckMessage>() {
        @Override
        public final AckMessage create(CommandCodec codecAdapter) {
            AckMessage message = new AckMessage();
            message.code = ((TlvParcel) codecAdapter).getInt(0x007f);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0582;
    }

    @Override
    public final void writeTo(CommandCodec codecAdapter) {
        int code = this.code;
        ((TlvParcel) codecAdapter).putInt2(0x007f, code);
    }

}
