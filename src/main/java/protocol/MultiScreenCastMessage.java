package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Multi-screen cast command sent to the PC: field 1 the action (1 pull up the multi screen).
 * Written only, like ThreeIntPlainMessage, under tag 2819.
 */
public final class MultiScreenCastMessage extends TlvItem {

    public int action;

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.action);
    }

    @Override
    public final int getTag() {
        return 2819;
    }
}
