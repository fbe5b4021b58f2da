/*
 * Carries a device name string on field id 1 and an int status on field id 2, as the TLV item with
 * tag 0x2701. CREATOR reads the string first and then the int, matching the ids and types that
 * writeTo uses.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TripleDeviceConnectStatusMessage extends TlvItem {
    public String deviceName;
    public int status;

    @Override
    public final int getTag() {
        return 0x2701;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TripleDeviceConnectStatusMessage msg = new TripleDeviceConnectStatusMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.deviceName = p.getString(1);
            msg.status = p.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        // A null parcel is logged and nothing is written; no exception escapes writeTo.
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putString(1, this.deviceName);
            p.putInt2(2, this.status);
        } else {
            Log.e("Handoff-TripleDeviceConnectStatus", "dest is null when writeToParcel");
        }
    }
}
