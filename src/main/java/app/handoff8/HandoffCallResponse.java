/*
 * Answers a call with a call id and a response code, both ints in fields 1 and 2 of TLV item 385.
 * MessageFactory maps tag 385 to CREATOR, and writeTo encodes the same two fields, so the class
 * works in both directions.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * HandoffCallResponse
 */
public final class HandoffCallResponse extends TlvItem {
    private static final String TAG_STR = "Handoff-HandoffCallResponse";

    /**
     * Call id.
     */
    public int callId;

    /**
     * Response code.
     */
    public int responseCode;

    @Override
    public int getTag() {
        return 385;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            HandoffCallResponse message = new HandoffCallResponse();
            TlvParcel parcel = (TlvParcel) source;
            message.callId = parcel.getInt(1);
            message.responseCode = parcel.getInt(2);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination: logged, nothing written, no exception.
        if (dest == null) {
            Log.e(TAG_STR, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, callId);
        parcel.putInt2(2, responseCode);
    }
}
