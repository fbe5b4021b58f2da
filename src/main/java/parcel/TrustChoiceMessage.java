package parcel;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The pad user's trust choice sent to the PC on the pairing channel: 1 confirm (this time only),
 * 2 trust, 0 anything else. choice is field tag 1.
 */
public final class TrustChoiceMessage extends TlvItem {
    public int choice;

    @Override
    public final int getTag() {
        return 0x1702;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, this.choice);
    }

    public String toString() {
        return "TrustChoiceMessage{choice=" + this.choice + '}';
    }
}
