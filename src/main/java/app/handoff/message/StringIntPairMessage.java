/*
 * TLV message with tag 0x181 that carries a name string under key 1 and mode and level ints under
 * keys 2 and 3. The parser is private and reached through PARSER, which HandoffMessageFactory
 * registers for 0x181.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class StringIntPairMessage extends TlvItem {

    public String name;
    public int mode;
    public int level;

    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putString(1, name);
        ((TlvParcel) parcel).putInt2(2, mode);
        ((TlvParcel) parcel).putInt2(3, level);
    }

    public static final StringIntPairMessageParser PARSER = new StringIntPairMessageParser();

    private static final class StringIntPairMessageParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            // Reads key 1 as a string and keys 2 and 3 as ints, matching the writers in writeTo.
            final StringIntPairMessage myself = new StringIntPairMessage();
            myself.name = ((TlvParcel) parcel).getString(1);
            myself.mode = ((TlvParcel) parcel).getInt(2);
            myself.level = ((TlvParcel) parcel).getInt(3);
            return myself;
        }
    }


    @Override
    public int getTag() {
        return 0x181;
    }
}
