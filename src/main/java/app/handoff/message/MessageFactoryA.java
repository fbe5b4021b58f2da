/*
 * Resolves a TLV tag to the Creator that rebuilds it. newParcel hands out a fresh TlvParcel for
 * each encode or decode, and findCreator looks the tag up in the static map, which holds one
 * entry, 0x501. Any other tag yields null from HashMap.get.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

public final class MessageFactoryA extends TlvCodec {
    public static MessageFactoryA instance;
    public static HashMap<Integer, TlvItem.Creator<?>> factories = new HashMap<Integer, TlvItem.Creator<?>>(10);

    static {
        factories.put(0x501, FourIntMessage.CREATOR);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int type) {
        return factories.get(type);
    }
}
