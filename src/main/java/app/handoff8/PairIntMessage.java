/*
 * Decodes two ints from fields 1 and 2 of TLV item 6914 into firstValue and secondValue. Both
 * fields start at 0, so an instance built without CREATOR holds zeros.
 */
package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * Pair message.
 */
public final class PairIntMessage extends TlvItem {
    /**
     * A int value.
     */
    public int firstValue = 0;

    /**
     * B int value.
     */
    public int secondValue = 0;

    @Override
    public int getTag() {
        return 6914;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TlvItem create(CommandCodec source) {
            PairIntMessage message = new PairIntMessage();
            // The cast requires the source to be a TlvParcel.
            TlvParcel parcel = (TlvParcel) source;
            message.firstValue = parcel.getInt(1);
            message.secondValue = parcel.getInt(2);
            return message;
        }
    };

    @Override
    public void writeTo(CommandCodec dest) {
    }
}
