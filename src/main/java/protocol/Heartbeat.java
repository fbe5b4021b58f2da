/*
 * Sends a single sequence number as a TLV item with tag 0x1803, stored under key 1 by writeTo and
 * read from key 1 by PARSER.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Heartbeat extends TlvItem {
    /**
     * Stays 0 until set in code; PARSER replaces it.
     */
    public int sequence = 0;

    @Override
    public int getTag() {
        return 0x1803;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(1, sequence);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Heartbeat item = new Heartbeat();
            item.sequence = ((TlvParcel) src).getInt(1);
            return item;
        }
    };
}
