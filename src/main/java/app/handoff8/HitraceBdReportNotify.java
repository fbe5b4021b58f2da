/*
 * Encodes a trace name (field 1) and a trace level (field 2) into a TlvParcel. The class declares
 * writeTo and getTag but no DECODER creator.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HitraceBdReportNotify extends TlvItem {
    public int traceLevel;
    public String traceName;

    @Override
    public final int getTag() {
        return 4609;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest is logged and ignored rather than thrown.
        if (dest == null) {
            Log.e("Handoff-HitraceBdReportNotify", "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putString(1, this.traceName);
        parcel.putInt2(2, this.traceLevel);
    }
}
