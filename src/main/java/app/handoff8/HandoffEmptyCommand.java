/*
 * Carries one int, mode, which DECODER reads from TLV field 1 of a TlvParcel. getTag returns the
 * same fixed tag for every instance.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffEmptyCommand extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffEmptyCommand result = new HandoffEmptyCommand();
            // dest must be a non-null TlvParcel for this cast and read to succeed.
            result.mode = ((TlvParcel) dest).getInt(1);
            return result;
        }
    };
    public int mode;

    @Override
    public final int getTag() {
        return 6658;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
    }
}
