package parcel;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * A DFX event reported to the PC on the command channel: eventId is field tag 1, errorCode field
 * tag 2.
 */
public final class DfxReportMessage extends TlvItem {
    public int eventId;
    public int errorCode;

    @Override
    public final int getTag() {
        return 0x1703;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putInt2(1, this.eventId);
        p.putInt2(2, this.errorCode);
    }

    public String toString() {
        return "DfxReportMessage{eventId=" + this.eventId + ", errorCode=" + this.errorCode + '}';
    }
}
