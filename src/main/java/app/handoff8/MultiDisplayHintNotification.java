/*
 * Sends a task id (field 1) and a hint level (field 2) through writeTo into a TlvParcel. The class
 * declares no DECODER creator.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayHintNotification extends TlvItem {
    public int hintLevel;
    public int taskId;

    @Override
    public final int getTag() {
        return 5889;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest logs an error and returns.
        if (dest == null) {
            Log.e("Handoff-MultiDisplayHintNotification",
                "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, this.taskId);
        parcel.putInt2(2, this.hintLevel);
    }

    @Override
    public final String toString() {
        // Builds a log string holding only taskId; for example, taskId 12 gives
        // MultiDisplayHintNotification{taskId=12}.
        StringBuilder sb = new StringBuilder();
        sb.append("MultiDisplayHintNotification{taskId=");
        sb.append(this.taskId);
        sb.append("}");
        return sb.toString();
    }
}
