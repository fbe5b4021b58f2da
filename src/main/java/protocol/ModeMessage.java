/*
 * Encodes one integer mode at field 127 under tag 901. A new instance starts with mode 0, and the
 * creator overwrites it with the decoded value.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ModeMessage
extends TlvItem {
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            ModeMessage modeMessage = new ModeMessage();
            modeMessage.mode = ((TlvParcel)commandCodec).getInt(127);
            return modeMessage;
        }
    };
    public int mode = 0;

    @Override
    public final int getTag() {
        return 901;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int mode = this.mode;
        ((TlvParcel)commandCodec).putInt2(127, mode);
    }
}
