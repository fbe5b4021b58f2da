/*
 * Carries a single string, packageName, as TLV field 1. writeTo writes it to a TlvParcel, DECODER
 * reads it back into a new instance, and toString prints it for logs.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiStreamDisplaySizeRequest extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            MultiStreamDisplaySizeRequest result = new MultiStreamDisplaySizeRequest();
            result.packageName = ((TlvParcel) dest).getString(1);
            return result;
        }
    };
    public String packageName;

    @Override
    public final int getTag() {
        return 7170;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest logs an error and returns without writing.
        if (dest == null) {
            Log.e("Handoff-MultiStreamDisplaySizeRequest",
                "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putString(1, this.packageName);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Output keeps a space before the equals sign; for example, packageName a gives
        // MultiStreamDisplaySizeRequest{packageName =a}.
        sb.append("MultiStreamDisplaySizeRequest{packageName =");
        sb.append(this.packageName);
        sb.append("}");
        return sb.toString();
    }
}
