/*
 * Holds a codec type and a codec result and carries them as TLV item 7042. CREATOR builds a new
 * instance from a TlvParcel by reading fields 1 and 2, and writeTo stores the same two values
 * under the same field numbers, so both sides must change together.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Codec response.
 */
public final class CodecResponse extends TlvItem {
    private static final String TAG = "Handoff-CodecResponse";

    /**
     * Codec type.
     */
    public int codecType = 0;

    /**
     * Codec result.
     */
    public int codecResult = 0;
    @Override
    public int getTag() {
        return 7042;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            CodecResponse message = new CodecResponse();
            TlvParcel parcel = (TlvParcel) source;
            message.codecType = parcel.getInt(1);
            message.codecResult = parcel.getInt(2);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
        // A null destination is logged and skipped instead of failing.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, codecType);
        parcel.putInt2(2, codecResult);
    }
}
