/*
 * TLV message with tag 0x2401 that holds width and height ints under keys 1 and 2. A public parser
 * rebuilds both into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class IntPairMessage extends TlvItem {

    public IntPairMessage() {

    }

    /**
     * Both stay 0 until set, and writeTo always emits them.
     */
    public int width;
    public int height;

    @Override
    public int getTag() {
        return 0x2401;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, width);
        ((TlvParcel) parcel).putInt2(2, height);
    }


    public static final IntPairMessageParser PARSER = new IntPairMessageParser();

    public static final class IntPairMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final IntPairMessage record = new IntPairMessage();
            record.width = ((TlvParcel) parcel).getInt(1);
            record.height = ((TlvParcel) parcel).getInt(2);
            return record;
        }
    }

}
