/*
 * Empty TLV message with tag 0x0502, registered in MessageFactory as 1282. FACTORY returns a fresh
 * instance without reading the codec, and writeTo writes no fields, so only the tag identifies it.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class HeartbeatMessage extends TlvItem {
    /**
     * Creates heartbeat message instance.
     */
    public static final TlvItem.Creator FACTORY = new TlvItem.Creator<HeartbeatMessage>() {
        @Override
        public final HeartbeatMessage create(CommandCodec codecAdapter) {
            return new HeartbeatMessage();
        }
    };

    @Override
    public final int getTag() {
        return 0x0502;
    }

    @Override
    public final void writeTo(CommandCodec codecAdapter) {
        // Do nothing
    }

}
