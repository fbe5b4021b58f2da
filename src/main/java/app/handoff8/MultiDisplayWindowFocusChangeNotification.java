/*
 * Writes a focus-change type (field 1) and a task id (field 2) into a TlvParcel. The class has no
 * DECODER creator.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class MultiDisplayWindowFocusChangeNotification extends TlvItem {
    public int taskId;
    public int type;

    @Override
    public final int getTag() {
        return 6401;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest logs an error and returns before any cast.
        if (dest == null) {
            Log.e("Handoff-MultiDisplayWindowFocusChangeNotification",
                "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putInt2(1, this.type);
        ((TlvParcel) dest).putInt2(2, this.taskId);
    }

    @Override
    public final String toString() {
        // For type 1 and taskId 42 this produces
        // MultiDisplayWindowFocusChangeNotification{mType=1, mTaskId=42}.
        StringBuilder sb = new StringBuilder();
        sb.append("MultiDisplayWindowFocusChangeNotification{mType=");
        sb.append(this.type);
        sb.append(", mTaskId=");
        sb.append(this.taskId);
        sb.append("}");
        return sb.toString();
    }
}
