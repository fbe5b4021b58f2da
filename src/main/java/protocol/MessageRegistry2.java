package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

/**
 * MessageRegistry2 — frame-type-to-TlvItem.Creator registry for TLV frames.
 *
 * Registered types:
 *   0x0103 -> BinaryMessage
 *   0x0202 -> ValueMessage
 *   0x0282 -> AckMessage
 *   0x0302 -> EmptyMessageSevenSeven  (note: 0x0302 == 770)
 *   0x0382 -> IntMessageEightNineEight (note: 0x0382 == 898)
 *   0x0403 -> OffsetMessage            (note: 0x0403 == 1027)
 *   0x0503 -> LevelMessage             (note: 0x0503 == 1283)
 *   0x0603 -> SingleValueMessage       (note: 0x0603 == 1539)
 */
public final class MessageRegistry2 extends TlvCodec {

    public static MessageRegistry2 INSTANCE = new MessageRegistry2();

    /**
     * Public, static and mutable, so any put here changes what findCreator returns for every
     * instance.
     */
    public static HashMap<Integer, TlvItem.Creator<?>> factories =
            new HashMap<Integer, TlvItem.Creator<?>>();

    static {
        factories.put(0x0103, BinaryMessage.FACTORY);
        factories.put(0x0202, ValueMessage.FACTORY);
        factories.put(0x0282, AckMessage.FACTORY);
        // HashMap.put replaces any earlier creator under the same key, so each type code may
        // appear only once.
        factories.put(0x0302, EmptyMessageSevenSeven.FACTORY);
        factories.put(0x0382, IntMessageEightNineEight.FACTORY);
        factories.put(0x0403, OffsetMessage.FACTORY);
        factories.put(0x0503, LevelMessage.FACTORY);
        factories.put(0x0603, SingleValueMessage.FACTORY);
    }

    @Override
    public final CommandCodec newParcel() {
        // Creators such as BinaryMessage.FACTORY cast their parcel to TlvParcel, so this must
        // return one.
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int type) {
        // Returns null for an unregistered type. The int is boxed to match the Integer keys.
        return factories.get(type);
    }
}
