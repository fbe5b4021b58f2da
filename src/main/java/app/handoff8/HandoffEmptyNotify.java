/*
 * A message with no fields: DECODER ignores dest and returns a new instance, and writeTo writes
 * nothing, so only the fixed tag from getTag identifies it.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class HandoffEmptyNotify extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffEmptyNotify result = new HandoffEmptyNotify();
            return result;
        }
    };

    @Override
    public final int getTag() {
        return 9217;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
    }
}
