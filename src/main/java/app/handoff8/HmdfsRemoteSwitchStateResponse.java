/*
 * Returns a switch state and a result code as TLV int fields 1 and 2. DECODER and writeTo convert
 * between this object and a TlvParcel using the same numbers.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HmdfsRemoteSwitchStateResponse extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HmdfsRemoteSwitchStateResponse result = new HmdfsRemoteSwitchStateResponse();
            // The cast fails with ClassCastException for any CommandCodec that is not a TlvParcel,
            // and a null dest throws at the first getInt.
            TlvParcel parcel = (TlvParcel) dest;
            result.switchState = parcel.getInt(1);
            result.resultCode = parcel.getInt(2);
            return result;
        }
    };
    public int resultCode;
    public int switchState;

    @Override
    public final int getTag() {
        return 1793;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.switchState);
            parcel.putInt2(2, this.resultCode);
        } else {
            Log.e("Handoff-HmdfsRemoteSwitchStateResponse",
                "dest is null when writeToParcel");
        }
    }
}
