/*
 * Carries one step of an authentication exchange as a TLV item: a request id, an opaque byte
 * payload and a result code, stored under field indexes 1, 2 and 3. The CREATOR rebuilds an
 * instance from a received codec and writeTo emits the same three fields, so both must keep
 * matching indexes. Tag 5635 is how receivers tell it apart from the sign command.
 */
package handoff.trustcircle2;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TrustCircleAuthCmd extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            TrustCircleAuthCmd trustCircleAuthCmd = new TrustCircleAuthCmd();
            TlvParcel parcel = (TlvParcel) codec;
            trustCircleAuthCmd.requestId = parcel.getLong(1);
            trustCircleAuthCmd.data = parcel.getBytes(2);
            trustCircleAuthCmd.resultCode = parcel.getInt(3);
            return trustCircleAuthCmd;
        }
    };
    public byte[] data;
    public long requestId;
    public int resultCode = 0;

    @Override
    public int getTag() {
        return 5635;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putLong2(1, requestId);
            parcel.putBytes(2, data);
            parcel.putInt2(3, resultCode);
        } else {
            Log.e("Handoff-TrustCircleAuthCmd", "dest is null when writeToParcel");
        }
    }

    public byte[] getData() {
        byte[] bArr = data;
        // Hands out a copy, or an empty array when no payload is set, so callers never receive
        // null.
        return bArr != null ? bArr.clone() : new byte[0];
    }

    /**
     * A null argument is ignored, leaving any earlier payload in place.
     */
    public void setData(byte[] data) {
        if (data != null) {
            this.data = data.clone();
        }
    }
}
