/*
 * Carries a GO setup command as a TLV item with two integer and two string fields. writeTo and
 * PARSER map each field to the same tag, so adding a field means changing both with a new tag.
 */
package handoff.protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Wi-Fi P2P GO setup command: the control code of the step asked for.
 *
 * Message type 0x0103; fields use tags 1 to 4 in declaration order.
 */
public final class HandoffSetupCommand extends TlvItem {
    public int ctrlCode;

    public String channelName;

    public String reason;

    public int status;

    public static final TlvItem.Creator<HandoffSetupCommand> PARSER = new TlvItem.Creator<HandoffSetupCommand>() {
        @Override
        public final HandoffSetupCommand create(CommandCodec codec) {
            HandoffSetupCommand message = new HandoffSetupCommand();
            TlvParcel parcel = (TlvParcel) codec;
            message.ctrlCode = parcel.getInt(1);
            message.channelName = parcel.getString(2);
            message.reason = parcel.getString(3);
            // status uses tag 4 and is read with getInt, matching putInt2 in writeTo; the string
            // fields use getString and putString.
            message.status = parcel.getInt(4);
            return message;
        }
    };

    @Override
    public final int getTag() {
        return 0x0103;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(1, ctrlCode);
        parcel.putString(2, channelName);
        parcel.putString(3, reason);
        parcel.putInt2(4, status);
    }
}
