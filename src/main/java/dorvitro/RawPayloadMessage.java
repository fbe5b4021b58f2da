/*
 * A TLV item whose CREATOR rebuilds it from a parcel by reading field 1, and whose writeTo writes
 * that same field back from data.
 */
package dorvitro;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * The PC's co-auth public key notification (1666): one byte array under field tag 1.
 */
public final class RawPayloadMessage extends TlvItem {
    public static final Creator<RawPayloadMessage> CREATOR = new Creator<RawPayloadMessage>() {
        @Override
        public final RawPayloadMessage create(CommandCodec codec) {
            RawPayloadMessage msg = new RawPayloadMessage();
            msg.data = ((TlvParcel) codec).getBytes(1);
            return msg;
        }
    };

    public byte[] data;

    @Override
    public final int getTag() {
        // 0x682 is 1666 in decimal.
        return 0x682;
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        ((TlvParcel) codec).putBytes(1, data);
    }
}
