package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Phone to pad: an error on the phone's side of the projection (type 2 = DMSDP error) and its code, fields 1 and 2.
 * No reader in the project names this message's number: 0x2F01 is a free number of the
 * phone-to-pad notification range (0x2101-0x3401) of the register-frame channel.
 */
public final class ErrorReportMessage extends TlvItem {
    public int errorType;

    public int errorCode;

    @Override
    public int getTag() {
        return 0x2F01;
    }

    @Override
    public void writeTo(CommandCodec codec) {
        TlvParcel p = (TlvParcel) codec;
        p.putInt2(1, errorType);
        p.putInt2(2, errorCode);
    }
}
