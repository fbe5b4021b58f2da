/*
 * Wraps a single int, switchState, which writeTo sends and DECODER receives as TLV field 1.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffDfsSwitchCommand extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffDfsSwitchCommand result = new HandoffDfsSwitchCommand();
            // Casts and reads in one expression, so dest must be a non-null TlvParcel or the call
            // throws.
            result.switchState = ((TlvParcel) dest).getInt(1);
            return result;
        }
    };
    public int switchState;

    @Override
    public final int getTag() {
        return 769;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest is logged and the write is skipped instead of throwing.
        if (dest != null) {
            ((TlvParcel) dest).putInt2(1, this.switchState);
        } else {
            Log.e("Handoff-HandoffDfsSwitchCommand", "dest is null when writeToParcel");
        }
    }
}
