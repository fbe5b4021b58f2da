/*
 * Holds a key string under field 1 and a value string under field 2. FACTORY reads them into a new
 * instance and writeTo writes them back under the same numbers.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class TwoStringMessage extends TlvItem {

    public String key;
    public String value;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            TwoStringMessage msg = new TwoStringMessage();
            // The cast throws ClassCastException if the codec is not a TlvParcel.
            TlvParcel parcel = (TlvParcel) codec;
            msg.key = parcel.getString(1);
            msg.value = parcel.getString(2);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, this.key);
        parcel.putString(2, this.value);
    }

    @Override
    public final int getTag() {
        return 1026;
    }
}
