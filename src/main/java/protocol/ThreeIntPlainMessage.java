/*
 * Writes three ints, alpha, beta and gamma, under fields 1, 2 and 3, and reports tag 2817.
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
        // The cast throws ClassCastException if the codec is not a TlvParcel.
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.alpha);
        parcel.putInt2(2, this.beta);
        parcel.putInt2(3, this.gamma);
    }

    @Override
    public final int getTag() {
        return 2817;
    }
}
