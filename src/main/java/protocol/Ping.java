/*
 * Sends one count as a TLV item with tag 0x2b01; writeTo puts it under key 1, and PARSER reads key
 * 1 into a new Ping.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Ping extends TlvItem {
    public int count;

    @Override
    public int getTag() {
        return 0x2b01;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, count);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Ping item = new Ping();
            item.count = ((TlvParcel) src).getInt(1);
            return item;
        }
    };
}
