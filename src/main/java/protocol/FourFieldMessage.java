/*
 * Stores an int kind under field 127 and three strings (host, port and token) under fields 1, 2
 * and 3. Because port is a String, it is read with getString and written with putString, not as an
 * int.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FourFieldMessage extends TlvItem {

    public int kind;
    public String host;
    public String port;
    public String token;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            FourFieldMessage msg = new FourFieldMessage();
            // The cast throws ClassCastException for a codec that is not a TlvParcel.
            TlvParcel parcel = (TlvParcel) codec;
            msg.kind = parcel.getInt(127);
            msg.host = parcel.getString(1);
            msg.port = parcel.getString(2);
            msg.token = parcel.getString(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putInt2(127, this.kind);
        parcel.putString(1, this.host);
        parcel.putString(2, this.port);
        parcel.putString(3, this.token);
    }

    @Override
    public final int getTag() {
        return 898;
    }
}
