package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The pad's answer to BulkChannelSetupRequest. code and label echo the request; flags carries the
 * port the pad listens on for the bulk channel (0 when none). Field tags 1, 2 and 3.
 */
public final class BulkChannelSetupResponse extends TlvItem {
    public int code;
    public String label;
    public int flags;

    @Override
    public final int getTag() {
        return 0x582;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            BulkChannelSetupResponse msg = new BulkChannelSetupResponse();
            TlvParcel p = (TlvParcel) parcel;
            msg.code = p.getInt(1);
            msg.label = p.getString(2);
            msg.flags = p.getInt(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putInt2(1, this.code);
            p.putString(2, this.label);
            p.putInt2(3, this.flags);
        } else {
            Log.e("BulkChannelSetupResponse", "dest is null when writeToParcel");
        }
    }

    @Override
    public final String toString() {
        return "BulkChannelSetupResponse{code=" + this.code + ", flags=" + this.flags + '}';
    }
}
