/*
 * Bundles an app package string, a resource name string and raw resource bytes as TLV fields 1, 2
 * and 3. DECODER reads them from a TlvParcel into a new instance, and writeTo writes them back
 * with putString and putBytes under the same numbers.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayAppResourceResponse extends TlvItem {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            MultiDisplayAppResourceResponse result =
                new MultiDisplayAppResourceResponse();
            TlvParcel parcel = (TlvParcel) dest;
            result.appPackage = parcel.getString(1);
            result.resourceName = parcel.getString(2);
            // resourceData takes whatever array getBytes returns for field 3, and writeTo passes
            // that same reference to putBytes.
            result.resourceData = parcel.getBytes(3);
            return result;
        }
    };

    public String appPackage;
    public String resourceName;
    public byte[] resourceData;

    @Override
    public final int getTag() {
        return 4226;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putString(1, this.appPackage);
            parcel.putString(2, this.resourceName);
            parcel.putBytes(3, this.resourceData);
        } else {
            Log.e("Handoff-MultiDisplayAppResourceResponse",
                "dest is null when writeToParcel");
        }
    }
}
