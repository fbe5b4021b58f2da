/*
 * Carries one result code as int field 1 of TLV item 3970; CREATOR decodes it from a TlvParcel and
 * writeTo encodes it under the same number.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayPcResolutionChangeResponse
 */
public final class MultiDisplayPcResolutionChangeResponse extends TlvItem {

    private static final String TAG = "Handoff-MultiDisplayPcResolutionChangeResponse";

    private static final int TYPE = 3970;

    public int resultCode;

    @Override
    public int getTag() {
        return TYPE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            MultiDisplayPcResolutionChangeResponse message
                    = new MultiDisplayPcResolutionChangeResponse();
            // The source must be a TlvParcel; other codecs fail the cast.
            message.resultCode = ((TlvParcel) source).getInt(1);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination is logged, nothing written.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putInt2(1, resultCode);
    }
}
