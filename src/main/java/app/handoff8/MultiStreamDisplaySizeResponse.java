/*
 * Returns a package name with its display width, display height and an app config int as TLV
 * fields 1 to 4. DECODER reads them from a TlvParcel into a new instance, writeTo writes them in
 * the same numbering with putString and putInt2, and toString formats all four for logging.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiStreamDisplaySizeResponse extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            MultiStreamDisplaySizeResponse result = new MultiStreamDisplaySizeResponse();
            TlvParcel parcel = (TlvParcel) dest;
            result.packageName = parcel.getString(1);
            // Width is field 2 and height is field 3 on both sides; swapping them on one side
            // would silently exchange the dimensions.
            result.displayWidth = parcel.getInt(2);
            result.displayHeight = parcel.getInt(3);
            result.appConfig = parcel.getInt(4);
            return result;
        }
    };
    public int appConfig;
    public int displayHeight;
    public int displayWidth;
    public String packageName;

    @Override
    public final int getTag() {
        return 7298;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e("Handoff-MultiStreamDisplaySizeResponse",
                "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putString(1, this.packageName);
        parcel.putInt2(2, this.displayWidth);
        parcel.putInt2(3, this.displayHeight);
        parcel.putInt2(4, this.appConfig);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // For packageName p, width 1080, height 2340 and appConfig 0, the text is
        // MultiStreamDisplaySizeResponse{packageName=p, displayWidth=1080, displayHeight=2340
        // appConfig=0}, with no comma before appConfig.
        sb.append("MultiStreamDisplaySizeResponse{packageName=");
        sb.append(this.packageName);
        sb.append(", displayWidth=");
        sb.append(this.displayWidth);
        sb.append(", displayHeight=");
        sb.append(this.displayHeight);
        sb.append(" appConfig=");
        sb.append(this.appConfig);
        sb.append("}");
        return sb.toString();
    }
}
