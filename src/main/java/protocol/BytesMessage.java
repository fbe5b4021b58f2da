/*
 * Carries an int code under field 127 and a byte body under field 1.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class BytesMessage extends TlvItem {

    public int code;
    public byte[] body;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            BytesMessage msg = new BytesMessage();
            msg.code = ((TlvParcel) codec).getInt(127);
            msg.body = ((TlvParcel) codec).getBytes(1);
            return msg;
        }
    };

    public BytesMessage() {
        // Starting body as an empty array gives new instances a non-null body, which writeTo then
        // treats as nothing to write.
        this.body = new byte[0];
    }

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.code);
        byte[] mBody = this.body;
        // Field 1 is written only when body is non-null and non-empty, so a null or empty body
        // leaves only field 127 in the parcel.
        if (mBody != null && mBody.length != 0) {
            parcel.putBytes(1, mBody);
        }
    }

    @Override
    public final int getTag() {
        return 12674;
    }
}
