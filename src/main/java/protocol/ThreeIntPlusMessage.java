/*
 * Holds three ints: alpha under field 127, beta under field 1 and gamma under field 2.
 * ThreeIntPlainMessage uses the same member names with a different numbering, where alpha sits at
 * field 1, so the two layouts do not line up.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ThreeIntPlusMessage extends TlvItem {

    public int alpha;
    public int beta;
    public int gamma;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            ThreeIntPlusMessage msg = new ThreeIntPlusMessage();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            TlvParcel parcel = (TlvParcel) codec;
            msg.alpha = parcel.getInt(127);
            msg.beta = parcel.getInt(1);
            msg.gamma = parcel.getInt(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.alpha);
        parcel.putInt2(1, this.beta);
        parcel.putInt2(2, this.gamma);
    }

    @Override
    public final int getTag() {
        return 386;
    }
}
