/*
 * Sends a type and a toggle mask as ints in fields 1 and 2 of TLV item 6145. It only encodes:
 * there is no CREATOR, and toString gives both values for logs.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayLightSensorNotification
 */
public final class MultiDisplayLightSensorNotification extends TlvItem {
    private static final String TAG = "Handoff-MultiDisplayLightSensorNotification";

    /**
     * Returned by getTag, so the tag value lives in one place.
     */
    private static final int TYPE = 6145;

    public int type;

    public int isToggleMask;

    @Override
    public int getTag() {
        return TYPE;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        // Null destination only logs.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, type);
        parcel.putInt2(2, isToggleMask);
    }

    @Override
    public String toString() {
        return new StringBuilder(64).append("MultiDisplayLightSensorNotification {type=")
                .append(type).append("isToggleMask=")
                .append(isToggleMask).append('}').toString();
    }
}
