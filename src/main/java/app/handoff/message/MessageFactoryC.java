/*
 * Resolves TLV tags to Creators through a static map of six entries: 0x201, 0x301, 0x401, 0x501,
 * 0x601 and 0x701. newParcel gives each caller a fresh TlvParcel, and getInstance lazily creates
 * one shared factory. 0x501 maps to FourIntMessage.CREATOR here and in MessageFactoryA, so both
 * factories decode that tag the same way.
 */
package app.handoff.message;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

public final class MessageFactoryC extends TlvCodec {
    public static MessageFactoryC instance;

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int type) {
        return factories.get(type);
    }

    public static HashMap<Integer, TlvItem.Creator<?>> factories;

    /**
     * Synchronized, so concurrent first callers cannot create two factories; later calls return
     * the stored instance.
     */
    public static synchronized MessageFactoryC getInstance() {
        if (instance == null) {
            instance = new MessageFactoryC();
        }
        return instance;
    }

    static {
        factories = new HashMap<Integer, TlvItem.Creator<?>>(10);
        factories.put(0x701, IntMessage1793.CREATOR);
        factories.put(0x201, ControlIntMessage.PARSER);
        factories.put(0x301, Message769.PARSER);
        factories.put(0x401, TwoIntMessage.CREATOR);
        factories.put(0x501, FourIntMessage.CREATOR);
        factories.put(0x601, ByteArrayMessage.CREATOR);
    }
}
