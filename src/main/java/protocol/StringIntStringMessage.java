/*
 * Holds a string head, an int count and a string tail under fields 1, 2 and 3. writeTo writes them
 * in that order and FACTORY reads them back from the same numbers.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringIntStringMessage extends TlvItem {

    public String head;
    public int count;
    public String tail;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            StringIntStringMessage msg = new StringIntStringMessage();
            TlvParcel parcel = (TlvParcel) codec;
            // The getter for each field matches the put method that writeTo uses for it: getString
            // for fields 1 and 3, and getInt for field 2.
            msg.head = parcel.getString(1);
            msg.count = parcel.getInt(2);
            msg.tail = parcel.getString(3);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        parcel.putString(1, this.head);
        parcel.putInt2(2, this.count);
        parcel.putString(3, this.tail);
    }

    @Override
    public final int getTag() {
        return 1793;
    }
}
