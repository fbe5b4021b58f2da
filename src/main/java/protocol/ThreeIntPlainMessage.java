/*
 * Writes alpha, beta and gamma under field tags 1, 2 and 3 of the TLV item with tag 2817. The
 * class has no FACTORY, so it only encodes and has no creator to decode it with.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ThreeIntPlainMessage extends TlvItem {

    public int alpha;
    public int beta;
    public int gamma;

    @Override
    public final void writeTo(CommandCodec codec) {
        int mAlpha = this.alpha;
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, mAlpha);
        int mBeta = this.beta;
        parcel.putInt2(2, mBeta);
        int mGamma = this.gamma;
        parcel.putInt2(3, mGamma);
    }

    @Override
    public final int getTag() {
        return 2817;
    }
}
