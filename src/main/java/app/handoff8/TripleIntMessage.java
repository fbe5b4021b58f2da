/*
 * Decodes three ints from fields 1, 2 and 3 of TLV item 3842 into firstValue, secondValue and
 * thirdValue, in that order.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Triple int message.
 */
public final class TripleIntMessage extends TlvItem {
    /**
     * A int value.
     */
    public int firstValue;

    /**
     * B int value.
     */
    public int secondValue;

    /**
     * C int value.
     */
    public int thirdValue;

    @Override
    public int getTag() {
        return 3842;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            TripleIntMessage message = new TripleIntMessage();
            // The source must be a TlvParcel; any other CommandCodec makes this cast throw
            // ClassCastException before any field is read.
            TlvParcel parcel = (TlvParcel) source;
            message.firstValue = parcel.getInt(1);
            message.secondValue = parcel.getInt(2);
            message.thirdValue = parcel.getInt(3);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
    }
}
