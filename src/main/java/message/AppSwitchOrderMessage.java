package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Phone to pad: asks the pad to switch the app of a display away (switch type 1 = back to the phone's default display), fields 1 and 2.
 * No reader in the project names this message's number: 0x2E01 is a free number of the
 * phone-to-pad notification range (0x2101-0x3401) of the register-frame channel.
 */
public final class AppSwitchOrderMessage extends TlvItem {
    public int switchType;

    public int displayId;

    @Override
    public int getTag() {
        return 0x2E01;
    }

    @Override
    public void writeTo(CommandCodec codec) {
        TlvParcel p = (TlvParcel) codec;
        p.putInt2(1, switchType);
        p.putInt2(2, displayId);
    }
}
