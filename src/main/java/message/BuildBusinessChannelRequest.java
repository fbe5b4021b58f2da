package message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;

/**
 * The sink asks the phone to build the business channel once the command channel and its Wi-Fi
 * client are up. It carries no fields; the phone answers with tag 10626 (this tag plus 0x80).
 */
public final class BuildBusinessChannelRequest extends TlvItem {
    @Override
    public final int getTag() {
        return 10498;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            return new BuildBusinessChannelRequest();
        }
    };

    @Override
    public final void writeTo(CommandCodec parcel) {
    }

    @Override
    public final String toString() {
        return "BuildBusinessChannelRequest{}";
    }
}
