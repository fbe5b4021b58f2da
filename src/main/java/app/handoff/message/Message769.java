/*
 * TLV message with tag 0x301 that holds two ints, written under keys 1 and 2 and read back by its
 * public parser into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Message769 extends TlvItem {


    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, firstValue);
        ((TlvParcel) parcel).putInt2(2, secondValue);
    }

    public static final class Message769Parser implements TlvItem.Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final Message769 res = new Message769();
            res.firstValue = ((TlvParcel) parcel).getInt(1);
            res.secondValue = ((TlvParcel) parcel).getInt(2);
            return res;
        }
    }

    public static final Message769Parser PARSER = new Message769Parser();

    @Override
    public int getTag() {
        return 0x301;
    }

    /**
     * Declared after the methods that use them. Field order does not affect encoding, which
     * follows the explicit keys.
     */
    public int firstValue;
    public int secondValue;


}
