/*
 * TLV message with tag 0x1882 that carries a result code and a device type under keys 1 and 2.
 * writeTo skips a null parcel with an error log, and the parser rebuilds both ints from the same
 * keys. toString formats both values for logging.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import android.util.Log;

public final class PcPadConnectStopResponse extends TlvItem {
    private static final String TAG = "Handoff-PcPadConnectStopResponse";
    public int resultCode;
    public int devType;


    @Override
    public void writeTo(CommandCodec parcel) {
        if (parcel != null) {
            ((TlvParcel) parcel).putInt2(1, resultCode);
            ((TlvParcel) parcel).putInt2(2, this.devType);
            return;
        }
        Log.e(TAG, "dest is null when writeToParcel");
    }

    @Override
    public String toString() {
        return "PcPadConnectStopRequest{" + "resultCode=" + this.resultCode + ", devType=" + this.devType + '}';
    }

    @Override
    public int getTag() {
        return 0x1882;
    }

    /**
     * Unlike writeTo, create has no null check, so it expects a parcel.
     */
    static final class PcPadConnectStopResponseParser implements TlvItem.Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final PcPadConnectStopResponse record = new PcPadConnectStopResponse();
            record.resultCode = ((TlvParcel) parcel).getInt(1);
            record.devType = ((TlvParcel) parcel).getInt(2);
            return record;
        }
    }

    public static final PcPadConnectStopResponseParser PARSER = new PcPadConnectStopResponseParser();
}
