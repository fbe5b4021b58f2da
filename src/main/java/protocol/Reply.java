/*
 * Carries one status value as a TLV item with tag 0x2b81, written under key 127 by writeTo and
 * read back from key 127 by PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Reply extends TlvItem {
    public int status;

    @Override
    public int getTag() {
        return 0x2b81;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, status);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Reply item = new Reply();
            item.status = ((TlvParcel) src).getInt(127);
            return item;
        }
    };
}
