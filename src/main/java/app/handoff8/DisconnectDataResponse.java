/*
 * Carries one reason code for TLV item 12418. Unlike the notify variant, the code lives in field
 * 127, and CREATOR and writeTo both use that number, so changing either one alone breaks the round
 * trip.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * DisconnectDataResponse.
 */
public final class DisconnectDataResponse extends TlvItem {
    private static final String TAG_STR = "Handoff-DisconnectDataResponse";

    /**
     * Reason code.
     */
    public int reason = 0;

    @Override
    public int getTag() {
        return 12418;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            DisconnectDataResponse message = new DisconnectDataResponse();
            message.reason = ((TlvParcel) source).getInt(127);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // With a null destination the value is only logged, not written.
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putInt2(127, reason);
    }
}
