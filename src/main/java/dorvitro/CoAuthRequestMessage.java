package dorvitro;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * A co-auth request of the PC: the unlock request (0x101), the key exchange data (0x302, one byte
 * array under field tag 1) and the cancel-lock notification (0x401). The tag is the one it was
 * decoded under.
 */
public final class CoAuthRequestMessage extends TlvItem {
    public static final Creator<CoAuthRequestMessage> UNLOCK_CREATOR = new RequestCreator(0x101);

    public static final Creator<CoAuthRequestMessage> KEY_EXCHANGE_CREATOR = new RequestCreator(0x302);

    public static final Creator<CoAuthRequestMessage> CANCEL_CREATOR = new RequestCreator(0x401);

    public final int tag;

    public byte[] data;

    public CoAuthRequestMessage(int tag) {
        this.tag = tag;
    }

    @Override
    public final int getTag() {
        return tag;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        ((TlvParcel) codec).putBytes(1, data);
    }

    private static final class RequestCreator implements Creator<CoAuthRequestMessage> {
        private final int tag;

        RequestCreator(int tag) {
            this.tag = tag;
        }

        @Override
        public final CoAuthRequestMessage create(CommandCodec codec) {
            CoAuthRequestMessage msg = new CoAuthRequestMessage(tag);
            msg.data = ((TlvParcel) codec).getBytes(1);
            return msg;
        }
    }
}
