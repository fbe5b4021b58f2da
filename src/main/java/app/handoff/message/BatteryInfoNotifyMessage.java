/*
 * Carries two ints, level and charging, as a TLV item with tag 0x3101. writeTo stores them under
 * field ids 1 and 2, and CREATOR reads the same ids back, so a round trip restores both values as
 * long as the two sides keep the same ids.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class BatteryInfoNotifyMessage extends TlvItem {
    public int level;
    public int charging;

    @Override
    public final int getTag() {
        return 0x3101;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        // A null parcel is only logged and nothing is written, so the caller gets no exception and
        // no data.
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putInt2(1, this.level);
            p.putInt2(2, this.charging);
        } else {
            Log.e("Handoff-BatteryInfoNotify", "dest is null when writeToParcel");
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            BatteryInfoNotifyMessage msg = new BatteryInfoNotifyMessage();
            TlvParcel p = (TlvParcel) parcel;
            msg.level = p.getInt(1);
            msg.charging = p.getInt(2);
            return msg;
        }
    };
}
