package app.handoff8;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

/**
 * The factory to generate messages.
 *
 */
public final class MessageFactory extends TlvCodec {
    /**
     * The sigleton instance.
     */
    public static volatile MessageFactory INSTANCE = null;

    /**
     * Message creators by tag.
     */
    public static HashMap<Integer, TlvItem.Creator<?>> MESSAGE_CREATORS = new HashMap<>(10);

    static {
        // Only the tags registered here can be decoded through findCreator. Each key must equal
        // the getTag of its message; for example, 257 matches HandoffCallNotify.
        MESSAGE_CREATORS.put(257, HandoffCallNotify.CREATOR);
        MESSAGE_CREATORS.put(385, HandoffCallResponse.CREATOR);
        MESSAGE_CREATORS.put(513, HandoffCallVoiceNotify.DECODER);
        MESSAGE_CREATORS.put(769, HandoffCallVoiceResponse.DECODER);
        MESSAGE_CREATORS.put(1025,
                HandoffPreciseCallStateNotify.DECODER);
        MESSAGE_CREATORS.put(12545, HandoffCallMuteNotify.CREATOR);
    }

    /**
     * Gets message factory.
     *
     * @return Message factory.
     */
    public static MessageFactory getInstance() {
        // Double-checked locking. Because INSTANCE is volatile, a thread that sees it as non-null
        // sees a fully constructed factory.
        if (INSTANCE == null) {
            synchronized (MessageFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MessageFactory();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Create an instance of {@code CommandCodec}.
     *
     * @return An instance of {@code TlvParcel}.
     */
    @Override
    public CommandCodec newParcel() {
        // Each call returns a fresh parcel, so separate messages never share state.
        return new TlvParcel();
    }

    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        // Returns null for tags that were never registered.
        return MESSAGE_CREATORS.get(tag);
    }
}
