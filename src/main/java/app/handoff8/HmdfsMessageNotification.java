/*
 * Holds a message as two ints, type and flags, plus a text string, numbered 1, 2 and 3 on the
 * wire. DECODER creates an instance from a TlvParcel with getInt and getString, and writeTo writes
 * the values with putInt2 and putString in the same numbering.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HmdfsMessageNotification extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HmdfsMessageNotification result = new HmdfsMessageNotification();
            TlvParcel parcel = (TlvParcel) dest;
            result.messageType = parcel.getInt(1);
            result.messageFlags = parcel.getInt(2);
            result.messageText = parcel.getString(3);
            return result;
        }
    };
    public int messageFlags;
    public String messageText;

    public int messageType;

    @Override
    public final int getTag() {
        return 2049;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // When dest is null the method logs and returns without writing anything.
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.messageType);
            parcel.putInt2(2, this.messageFlags);
            parcel.putString(3, this.messageText);
        } else {
            Log.e("Handoff-HmdfsMessageNotification", "dest is null when writeToParcel");
        }
    }
}
