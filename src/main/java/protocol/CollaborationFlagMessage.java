package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Side-screen (collaboration) flag sent to the PC: field 1 the type, field 2 the flag (0 start,
 * 1 stop). Written only, like ThreeIntPlainMessage, under tag 2818.
 */
public final class CollaborationFlagMessage extends TlvItem {

    public int type;
    public int flag;

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, this.type);
        parcel.putInt2(2, this.flag);
    }

    @Override
    public final int getTag() {
        return 2818;
    }
}
