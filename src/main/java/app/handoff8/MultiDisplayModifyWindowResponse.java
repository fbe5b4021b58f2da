/*
 * Carries a single result code as int field 1 of TLV item 3202. CREATOR reads it back from a
 * TlvParcel and writeTo writes it under the same number.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayModifyWindowResponse
 */
public final class MultiDisplayModifyWindowResponse extends TlvItem {

    private static final String TAG = "Handoff-MultiDisplayModifyWindowResponse";

    private static final int TYPE = 3202;

    public int resultCode;

    @Override
    public int getTag() {
        return TYPE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            MultiDisplayModifyWindowResponse message = new MultiDisplayModifyWindowResponse();
            message.resultCode = ((TlvParcel) source).getInt(1);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination: logged and skipped so the caller does not throw.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        ((TlvParcel) dest).putInt2(1, resultCode);
    }
}
