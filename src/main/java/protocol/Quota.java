/*
 * Carries one limit as a TLV item with tag 0x0882, stored under key 127 by writeTo and read from
 * key 127 by PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Quota extends TlvItem {
    public int limit;

    @Override
    public int getTag() {
        return 0x0882;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, limit);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Quota item = new Quota();
            item.limit = ((TlvParcel) src).getInt(127);
            return item;
        }
    };
}
