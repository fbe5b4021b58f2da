/*
 * Sends two toggle values, one for the lock screen and one for the fold screen layer, as ints in
 * fields 1 and 2 of TLV item 5121. The class only encodes, and toString reports both values for
 * logging.
 */
package app.handoff8;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * MultiDisplayLockScreenNotification
 */
public final class MultiDisplayLockScreenNotification extends TlvItem {
    private static final String TAG = "Handoff-MultiDisplayLockScreenNotification";
    private static final int TYPE = 5121;

    public int toggleLockScreen;
    public int toggleFoldScreenLayer;

    @Override
    public int getTag() {
        return TYPE;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        // A null destination is logged and nothing is written.
        if (dest == null) {
            Log.e(TAG, "dest is null when writeToParcel");
            return;
        }
        TlvParcel parcel = (TlvParcel) dest;
        parcel.putInt2(1, toggleLockScreen);
        parcel.putInt2(2, toggleFoldScreenLayer);
    }

    @Override
    public String toString() {
        // The capacity of 64 only presizes the builder; longer output still grows it.
        return new StringBuilder(64).append("MultiDisplayLockScreenNotification{")
                .append("mToggleLockScreen=").append(toggleLockScreen)
                .append("mToggleFoldScreenLayer").append(toggleFoldScreenLayer).append('}')
                .toString();
    }
}
