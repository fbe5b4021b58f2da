package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Phone to pad: hold-screen state (1 held, 0 not) of a display, fields 1 and 2.
 * No reader in the project names this message's number: 0x2D01 is a free number of the
 * phone-to-pad notification range (0x2101-0x3401) of the register-frame channel.
 */
public final class HoldScreenMessage extends TlvItem {
    public int state;

    public int displayId;

    @Override
    public int getTag() {
        return 0x2D01;
    }

    @Override
    public void writeTo(CommandCodec codec) {
        TlvParcel p = (TlvParcel) codec;
        p.putInt2(1, state);
        p.putInt2(2, displayId);
    }
}
