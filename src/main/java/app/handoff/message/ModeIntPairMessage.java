/*
 * TLV message with tag 0x2601 that carries a mode int and a level int under keys 1 and 2. The
 * parser reads those keys back into a new instance.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ModeIntPairMessage extends TlvItem {
    public int mode;
    public int level;

    @Override
    public int getTag() {
        return 0x2601;
    }

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putInt2(1, this.mode);
        ((TlvParcel) parcel).putInt2(2, this.level);
    }

    /**
     * Must read the same keys as writeTo, so adding a field means adding a key on both sides.
     */
    static final class ModeIntPairMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final ModeIntPairMessage myself = new ModeIntPairMessage();
            myself.mode = ((TlvParcel) parcel).getInt(1);
            myself.level = ((TlvParcel) parcel).getInt(2);
            return myself;
        }
    }

    public static final ModeIntPairMessageParser PARSER = new ModeIntPairMessageParser();
}
