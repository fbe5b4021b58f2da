/*
 * Sends a task id as field 1 of TLV item 37890. The class has a writer but no CREATOR, and writeTo
 * logs and returns when given a null destination.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * DisconnectCmdRequest.
 */
public final class DisconnectCmdRequest extends TlvItem {
    private static final String TAG_STR = "Handoff-DisconnectCmdRequest";

    /**
     * Task id.
     */
    public int taskId = 0;

    @Override
    public int getTag() {
        return 37890;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }

        ((TlvParcel) dest).putInt2(1, taskId);
    }
}
