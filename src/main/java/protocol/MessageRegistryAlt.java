/*
 * Acts as a second TlvCodec with its own smaller tag table of six tags mapped to creators. It uses
 * TlvParcel as its parcel type and keeps one shared instance in INSTANCE.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

public final class MessageRegistryAlt extends TlvCodec {

    public static MessageRegistryAlt INSTANCE = new MessageRegistryAlt();
    public static HashMap<Integer, TlvItem.Creator<?>> TYPES;

    // Maps message tags to the creators that decode them.
    static {
        TYPES = new HashMap<>();
        TYPES.put(258, IntMessageTwoFiveEight.FACTORY);
        TYPES.put(515, IntMessageFiveOneFive.FACTORY);
        TYPES.put(769, IntPairMessage.FACTORY);
        TYPES.put(386, ThreeIntPlusMessage.FACTORY);
        TYPES.put(771, Position.PARSER);
        TYPES.put(1281, SixFieldMessage.FACTORY);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        // Looks only in this class's TYPES, so a tag registered only in another registry gives
        // null here.
        return TYPES.get(tag);
    }
}
