/*
 * Maps an action's type, name and flags to TLV fields 1, 2 and 3. DECODER builds an instance from
 * a TlvParcel and writeTo writes one back. The type of each field must match on both sides as
 * well: fields 1 and 3 are ints and field 2 is a string.
 */
package app.handoff8;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class HmdfsActionNotification extends TlvItem {
    public static final TlvItem.Creator DECODER = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec dest) {
            HmdfsActionNotification result = new HmdfsActionNotification();
            TlvParcel parcel = (TlvParcel) dest;
            result.actionType = parcel.getInt(1);
            result.actionName = parcel.getString(2);
            result.actionFlags = parcel.getInt(3);
            return result;
        }
    };
    public int actionFlags;
    public String actionName;

    public int actionType;

    @Override
    public final int getTag() {
        return 2305;
    }

    @Override
    public final void writeTo(CommandCodec dest) {
        // A null dest only logs an error; nothing is written and no exception is raised.
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putInt2(1, this.actionType);
            parcel.putString(2, this.actionName);
            parcel.putInt2(3, this.actionFlags);
        } else {
            Log.e("Handoff-HmdfsActionNotification", "dest is null when writeToParcel");
        }
    }
}
