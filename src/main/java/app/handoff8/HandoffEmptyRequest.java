/*
 * Carries one string, name, which DECODER reads from TLV field 1 of a TlvParcel into a new
 * instance. getTag returns the same fixed tag for all instances.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffEmptyRequest extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffEmptyRequest result = new HandoffEmptyRequest();
            result.name = ((TlvParcel) dest).getString(1);
            return result;
        }
    };
    public String name;

    @Override
    public final int getTag() {
        return 4098;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
    }
}
