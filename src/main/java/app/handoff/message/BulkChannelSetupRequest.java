package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The PC asks the pad to open a bulk command channel. extraInt and text use field tags 1 and 2;
 * the pad echoes both in its BulkChannelSetupResponse.
 */
public final class BulkChannelSetupRequest extends TlvItem {
    public int extraInt;
    public String text;

    @Override
    public final int getTag() {
        return 0x502;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            BulkChannelSetupRequest msg = new BulkChannelSetupRequest();
            TlvParcel p = (TlvParcel) parcel;
            msg.extraInt = p.getInt(1);
            msg.text = p.getString(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putInt2(1, this.extraInt);
            p.putString(2, this.text);
        } else {
            Log.e("BulkChannelSetupRequest", "dest is null when writeToParcel");
        }
    }

    @Override
    public final String toString() {
        return "BulkChannelSetupRequest{extraInt=" + this.extraInt + '}';
    }
}
