/*
 * Carries one opaque byte payload as TLV tag 8193. PARSER reads the bytes stored under field DATA,
 * and writeTo writes them back under the same field, so encoding and decoding stay in step.
 */
package handoff.security;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class AuthDataMessage extends app.tlv.TlvItem {
    public static final TlvItem.Creator PARSER = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            TlvParcel tlvParcel = (TlvParcel) parcel;
            AuthDataMessage message = new AuthDataMessage();
            message.data = tlvParcel.getBytes(AuthDataMessage.DATA);
            return message;
        }
    };

    static final int TAG = 8193;
    private static final int DATA = 1;

    public byte[] data;

    @Override
    public final int getTag() {
        return TAG;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        byte[] message = data;
        ((TlvParcel) parcel).putBytes(DATA, message);
    }

    public final byte[] getData() {
        // Returns a copy so callers cannot change the stored payload; a null payload stays null.
        return data != null ? data.clone() : null;
    }
}
