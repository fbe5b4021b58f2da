/*
 * Serializes six call-related ints to and from a TlvParcel: state, id, type, flags, duration and
 * origin, as fields 1 to 6. DECODER reads them into a fresh instance, and writeTo writes them in
 * the same order and numbering, so adding a field needs a matching number on both sides.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffPreciseCallStateNotify extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffPreciseCallStateNotify result = new HandoffPreciseCallStateNotify();
            TlvParcel parcel = (TlvParcel) dest;
            result.callState = parcel.getInt(1);
            result.callId = parcel.getInt(2);
            result.callType = parcel.getInt(3);
            result.callFlags = parcel.getInt(4);
            result.callDuration = parcel.getInt(5);
            result.callOrigin = parcel.getInt(6);
            return result;
        }
    };
    /**
     * Field declaration order differs from the wire numbering. The explicit numbers in DECODER and
     * writeTo, not this order, decide each field's slot.
     */
    public int callDuration;
    public int callFlags;
    public int callId;
    public int callOrigin;

    public int callState;
    public int callType;

    @Override
    public final int getTag() {
        return 1025;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.callState);
            parcel.putInt2(2, this.callId);
            parcel.putInt2(3, this.callType);
            parcel.putInt2(4, this.callFlags);
            parcel.putInt2(5, this.callDuration);
            parcel.putInt2(6, this.callOrigin);
        } else {
            Log.e("Handoff-HandoffPreciseCallStateNotify", "dest is null when writeToParcel");
        }
    }
}
