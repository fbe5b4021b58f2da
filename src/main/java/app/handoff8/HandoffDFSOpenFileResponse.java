/*
 * Pairs an int file id (field 1) with a path string (field 2). DECODER and writeTo translate
 * between this object and a TlvParcel using that same numbering.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HandoffDFSOpenFileResponse extends TlvItem {
    public static final Creator DECODER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HandoffDFSOpenFileResponse result =
                new HandoffDFSOpenFileResponse();
            TlvParcel parcel = (TlvParcel) dest;
            result.fileId = parcel.getInt(1);
            result.filePath = parcel.getString(2);
            return result;
        }
    };

    public int fileId;
    public String filePath;

    @Override
    public final int getTag() {
        return 642;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // Only a non-null dest is cast to TlvParcel and filled. A null one just logs an error, so
        // the caller sees no exception.
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.fileId);
            parcel.putString(2, this.filePath);
        } else {
            Log.e("Handoff-HandoffDFSOpenFileResponse", "dest is null when writeToParcel");
        }
    }
}
