/*
 * Holds a file name, an open mode and a file path, mapped to TLV fields 1, 2 and 3. DECODER builds
 * a fresh instance from a TlvParcel, and writeTo puts the same three fields back under the same
 * numbers.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffDFSOpenFileRequest extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffDFSOpenFileRequest result =
                new HandoffDFSOpenFileRequest();
            TlvParcel parcel = (TlvParcel) dest;
            result.fileName = parcel.getString(1);
            result.openMode = parcel.getInt(2);
            result.filePath = parcel.getString(3);
            return result;
        }
    };

    public String fileName;
    public int openMode;
    public String filePath;

    @Override
    public final int getTag() {
        return 514;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putString(1, this.fileName);
            // openMode is sent as an int with putInt2 and read back with getInt under field 2, so
            // both sides must keep the int type.
            parcel.putInt2(2, this.openMode);
            parcel.putString(3, this.filePath);
        } else {
            Log.e("Handoff-HandoffDFSOpenFileRequest", "dest is null when writeToParcel");
        }
    }
}
