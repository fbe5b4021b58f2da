/*
 * Sends a task id and a layer toggle as ints in fields 1 and 2 of TLV item 4865. It only encodes,
 * and toString prints both values for logs.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplaySecurityLayerNotification
 */
public final class MultiDisplaySecurityLayerNotification extends TlvItem {
    private static final String TAG = "Handoff-MultiDisplaySecurityLayerNotification";
    private static final int TYPE = 4865;

    public int taskId;
    public int toggleLayer;

    @Override
    public int getTag() {
        return TYPE;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination: logged, nothing written.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, taskId);
        parcel.putInt2(2, toggleLayer);
    }

    @Override
    public String toString() {
        // For taskId 3 and toggleLayer 1 this gives
        // MultiDisplaySecurityLayerNotification{mTaskId=3, mToggleLayer=1}.
        return new StringBuilder(64).append("MultiDisplaySecurityLayerNotification{")
                .append("mTaskId=").append(taskId)
                .append(", mToggleLayer=").append(toggleLayer).append('}').toString();
    }
}
