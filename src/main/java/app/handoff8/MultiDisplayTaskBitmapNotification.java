/*
 * Sends a byte array and a task id as fields 1 and 2 of TLV item 5377; the class only encodes.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayTaskBitmapNotification
 */
public final class MultiDisplayTaskBitmapNotification extends TlvItem {
    private static final String TAG = "Handoff-MultiDisplayTaskBitmapNotification";
    private static final int TYPE = 5377;

    public byte[] backgroundBlurBytes;
    public int taskId;

    @Override
    public int getTag() {
        return TYPE;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        // The array is passed as it is, which is null when it was never set.
        parcel.putBytes(1, backgroundBlurBytes);
        parcel.putInt2(2, taskId);
    }

    @Override
    public String toString() {
        // Logs the array's length rather than its bytes, and 0 when it is null; a 4096-byte array
        // shows mBackGroundBlurLen = 4096.
        return new StringBuilder(64)
                .append("MultiDisplayTaskBitmapNotification{")
                .append("mBackGroundBlurLen = ")
                .append(backgroundBlurBytes != null ? backgroundBlurBytes.length : 0)
                .append(", mTaskId = ").append(taskId).append('}').toString();
    }
}
