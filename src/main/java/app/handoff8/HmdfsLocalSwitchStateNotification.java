/*
 * Carries one int, switchState, as TLV field 1. DECODER reads it from a TlvParcel and writeTo
 * writes it back.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HmdfsLocalSwitchStateNotification extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HmdfsLocalSwitchStateNotification result = new HmdfsLocalSwitchStateNotification();
            // There is no null check here, so dest has to be a non-null TlvParcel.
            result.switchState = ((TlvParcel) dest).getInt(1);
            return result;
        }
    };
    public int switchState;

    @Override
    public final int getTag() {
        return 1537;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest is logged instead of written.
        if (dest != null) {
            ((TlvParcel) dest).putInt2(1, this.switchState);
        } else {
            Log.e("Handoff-HmdfsLocalSwitchStateNotification",
                "dest is null when writeToParcel");
        }
    }
}
