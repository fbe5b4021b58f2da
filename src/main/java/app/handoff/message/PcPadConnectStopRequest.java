/*
 * TLV message with tag 6146 (0x1802) that carries a control code and a device type under keys 1
 * and 2. The class defines no parser of its own, so here it is only encoded.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import android.util.Log;

public final class PcPadConnectStopRequest extends TlvItem {
    private static final String TAG = "Handoff-PcPadConnectStopRequest";
    public int controlCode;
    public int devType;

    @Override
    public void writeTo(CommandCodec parcel) {
        // A null parcel is logged and nothing is written, instead of throwing.
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, this.controlCode);
            ((TlvParcel) parcel).putInt2(2, this.devType);
            return;
        }
        Log.e(TAG, "dest is null when writeToParcel");
    }

    public String toString() {
        return "PcPadConnectStopRequest{controlCode=" + this.controlCode + ", devType=" + this.devType + '}';
    }

    @Override
    public int getTag() {
        return 6146;
    }
}
