/*
 * Wraps a payload with its channel, sequence number and timestamp as a TLV item with tag 0x1182.
 * writeTo puts channel under key 127, then sequence, payload and timestamp under keys 1 to 3, and
 * PARSER reads those keys back.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Frame extends TlvItem {
    public int channel;
    public int sequence;
    public byte[] payload;
    /**
     * Written with putLong2 and read with getLong, unlike the int fields.
     */
    public long timestamp;

    @Override
    public int getTag() {
        return 0x1182;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        ((TlvParcel) dest).putInt2(127, channel);
        ((TlvParcel) dest).putInt2(1, sequence);
        ((TlvParcel) dest).putBytes(2, payload);
        ((TlvParcel) dest).putLong2(3, timestamp);
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Frame item = new Frame();
            item.channel = ((TlvParcel) src).getInt(127);
            item.sequence = ((TlvParcel) src).getInt(1);
            item.payload = ((TlvParcel) src).getBytes(2);
            item.timestamp = ((TlvParcel) src).getLong(3);
            return item;
        }
    };
}
