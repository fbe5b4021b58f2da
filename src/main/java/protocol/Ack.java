/*
 * Carries a code and a message as a TLV item with tag 0x0381; writeTo puts them under keys 127 and
 * 1, and PARSER reads those same keys back into a new Ack.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Ack extends TlvItem {
    /**
     * The 0 and empty-string defaults hold only for objects built with new, since PARSER
     * overwrites both fields.
     */
    public int code = 0;
    public String message = "";

    @Override
    public int getTag() {
        return 0x0381;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, code);
        ((TlvParcel) dest).putString(1, message);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Ack item = new Ack();
            item.code = ((TlvParcel) src).getInt(127);
            item.message = ((TlvParcel) src).getString(1);
            return item;
        }
    };
}
