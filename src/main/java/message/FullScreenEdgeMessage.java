package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Phone to pad: the app on the cast display may (1) or may not (0) use the pad's full screen, field 1.
 * No reader in the project names this message's number: 0x2C01 is a free number of the
 * phone-to-pad notification range (0x2101-0x3401) of the register-frame channel.
 */
public final class FullScreenEdgeMessage extends TlvItem {
    public int state;

    @Override
    public int getTag() {
        return 0x2C01;
    }

    @Override
    public void writeTo(CommandCodec codec) {
        TlvParcel p = (TlvParcel) codec;
        p.putInt2(1, state);
    }
}
