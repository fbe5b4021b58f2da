/*
 * Defines a TLV item with tag 12546 and no fields. FACTORY ignores the codec and returns a new
 * instance, and writeTo puts nothing, so only the tag identifies it.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

public final class EmptyMessageOne extends TlvItem {

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            return new EmptyMessageOne();
        }
    };

    @Override
    public final int getTag() {
        return 12546;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
    }
}
