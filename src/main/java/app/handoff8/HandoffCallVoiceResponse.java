/*
 * Encodes and decodes three ints, mode, state and reason, as TLV fields 1, 2 and 3. DECODER reads
 * them with getInt and writeTo writes them with putInt2 under the same numbers.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffCallVoiceResponse extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffCallVoiceResponse result = new HandoffCallVoiceResponse();
            TlvParcel parcel = (TlvParcel) dest;
            result.mode = parcel.getInt(1);
            result.state = parcel.getInt(2);
            result.reason = parcel.getInt(3);
            return result;
        }
    };

    public int mode;
    public int reason;

    public int state;

    @Override
    public final int getTag() {
        return 769;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest only logs an error and nothing is written. Any other CommandCodec that is
        // not a TlvParcel fails the cast with ClassCastException.
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.mode);
            parcel.putInt2(2, this.state);
            parcel.putInt2(3, this.reason);
        } else {
            Log.e("Handoff-HandoffCallVoiceResponse", "dest is null when writeToParcel");
        }
    }
}
