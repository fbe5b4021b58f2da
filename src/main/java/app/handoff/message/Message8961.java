/*
 * TLV message with tag 0x2301 that holds two ints under keys 1 and 2. Its public parser reads
 * those keys back into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Message8961 extends TlvItem {

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, firstValue);
        ((TlvParcel) parcel).putInt2(2, secondValue);
    }

    public static final class Message8961Parser implements TlvItem.Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final Message8961 res = new Message8961();
            res.firstValue = ((TlvParcel) parcel).getInt(1);
            res.secondValue = ((TlvParcel) parcel).getInt(2);
            return res;
        }
    }

    public static final Message8961Parser PARSER = new Message8961Parser();

    @Override
    public int getTag() {
        return 0x2301;
    }

    /**
     * Encoding follows the keys passed to putInt2, not the order these fields are declared in.
     */
    public int firstValue;
    public int secondValue;
}
