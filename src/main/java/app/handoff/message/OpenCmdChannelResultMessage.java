/*
 * Wraps one int result as TLV item 0x601. writeTo stores it under field 1, and CREATOR reads field
 * 1 into a new instance.
 */
package app.handoff.message;

import android.util.Log;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The PC's result of opening the command channel. result uses field tag 1; 1 means the PC
 * connected over 2.4 GHz.
 */
public final class OpenCmdChannelResultMessage extends TlvItem {
    public int result;

    @Override
    public final int getTag() {
        return 0x601;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            OpenCmdChannelResultMessage msg = new OpenCmdChannelResultMessage();
            // Field 1 matches the tag writeTo uses.
            msg.result = ((TlvParcel) parcel).getInt(1);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
        // A null codec is logged and nothing is written, so the message goes out without its
        // result field.
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, this.result);
        } else {
            Log.e("OpenCmdChannelResultMessage", "dest is null when writeToParcel");
        }
    }

    @Override
    public final String toString() {
        return "OpenCmdChannelResultMessage{result=" + this.result + '}';
    }
}
