/*
 * Carries a signature request or result between devices as a TLV item with tag 5379. It uses the
 * same field layout as the auth command: request id at index 1, byte payload at 2 and result code
 * at 3. The CREATOR and writeTo must keep those indexes in step.
 */
package handoff.trustcircle2;

import android.util.Log;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TrustCircleSignCmd extends TlvItem {

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            TrustCircleSignCmd trustCircleSignCmd = new TrustCircleSignCmd();
            TlvParcel parcel = (TlvParcel) codec;
            trustCircleSignCmd.requestId = parcel.getLong(1);
            trustCircleSignCmd.data = parcel.getBytes(2);
            trustCircleSignCmd.resultCode = parcel.getInt(3);
            return trustCircleSignCmd;
        }
    };
    public byte[] data;
    public long requestId;
    public int resultCode = 0;

    @Override
    public int getTag() {
        return 5379;
    }

    @Override
    public void writeTo(CommandCodec dest) {
        if (dest != null) {
            TlvParcel parcel = (TlvParcel) dest;
            parcel.putLong2(1, requestId);
            parcel.putBytes(2, data);
            parcel.putInt2(3, resultCode);
        } else {
            Log.e("Handoff-TrustCircleSignCmd", "dest is null when writeToParcel");
        }
    }

    /**
     * Returns a copy, or an empty array when data is null, as when a sign operation produced no
     * signature.
     */
    public byte[] getData() {
        byte[] bArr = data;
        return bArr != null ? bArr.clone() : new byte[0];
    }
}
