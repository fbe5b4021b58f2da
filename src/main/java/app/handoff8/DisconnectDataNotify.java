/*
 * Carries one reason code as field 1 of TLV item 12289, read by CREATOR and written by writeTo
 * under that same number.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * DisconnectDataNotify.
 */
public final class DisconnectDataNotify extends TlvItem {
    private static final String TAG_STR = "Handoff-DisconnectDataNotify";

    /**
     * Reason code.
     */
    public int reason = 0;

    @Override
    public int getTag() {
        return 12289;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            DisconnectDataNotify message = new DisconnectDataNotify();
            // The source is cast to TlvParcel, so any other CommandCodec type throws
            // ClassCastException here.
            message.reason = ((TlvParcel) source).getInt(1);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination: log and write nothing.
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putInt2(1, reason);
    }
}
