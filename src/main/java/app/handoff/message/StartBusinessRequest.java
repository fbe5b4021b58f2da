/*
 * Carries cmdCode and mode (ints, ids 1 and 2) and extra (string, id 3) as the TLV item with tag
 * 0x202. CREATOR reads the three ids in the order writeTo writes them.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class StartBusinessRequest extends TlvItem {
    public int cmdCode;
    public int mode;
    public String extra;

    @Override
    public final int getTag() {
        return 0x202;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            StartBusinessRequest msg = new StartBusinessRequest();
            TlvParcel p = (TlvParcel) parcel;
            msg.cmdCode = p.getInt(1);
            msg.mode = p.getInt(2);
            msg.extra = p.getString(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        // A null parcel is only logged and nothing is written, so the caller sees no exception.
        if (parcel != null) {
            TlvParcel p = (TlvParcel) parcel;
            p.putInt2(1, this.cmdCode);
            p.putInt2(2, this.mode);
            p.putString(3, this.extra);
        } else {
            Log.e("PcAssistBusinessStartRequest", "dest is null when writeToParcel");
        }
    }

    /**
     * Prints cmdCode and mode only; extra does not appear in the output.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PcAssistBusinessStartRequest{cmdCode=");
        sb.append(this.cmdCode);
        sb.append(", mode=");
        // The mode value and the closing '}' are appended by SinkLogHelper.appendIntAndChar, and
        // the string it returns is the result.
        return SinkLogHelper.appendIntAndChar(sb, this.mode, '}');
    }
}
