package app.message.tlv;

import app.parcel.Packable;
import app.parcel.Parceler;

import java.util.HashMap;

/**
 * parser registry
 *
 */
public final class ParserRegistry extends Parceler {
    public static final Object LOCK = new Object();
    public static ParserRegistry instance = null;
    public HashMap<Integer, Packable.Unpacker<?>> parsers;

    /**
     * Creates the registry with the parsers of all known message types.
     */
    public ParserRegistry() {
        // Capacity 2 fits the two message types registered below.
        parsers = new HashMap<Integer, Packable.Unpacker<?>>(2);
        parsers.put(TextMessage.MESSAGE_TYPE, TextMessage.factory);
        parsers.put(RichTextMessage.MESSAGE_TYPE, RichTextMessage.factory);
    }

    /**
     * Returns instance of this registry
     */
    public static synchronized ParserRegistry getInstance() {
        // Lazy creation under LOCK, so every caller gets the same instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ParserRegistry();
            }
            return instance;
        }
    }

    /**
     * Returns a parser for message by message type.
     */
    @Override
    public final Packable.Unpacker<?> getParser(int messageType) {
        // Returns null for a message type with no registered parser.
        return parsers.get(messageType);
    }

}
