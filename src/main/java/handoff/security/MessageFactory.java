/*
 * Serves as the TLV codec for this package: it creates TlvParcel instances and resolves tags to
 * creators from parserRegistry, which holds only AuthDataMessage's tag 8193; any other tag makes
 * findCreator return null.
 */
package handoff.security;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

public final class MessageFactory extends TlvCodec {
    public static MessageFactory instance = new MessageFactory();

    public static HashMap<Integer, TlvItem.Creator<?>> parserRegistry = new HashMap<>(1);

    static {
        parserRegistry.put(AuthDataMessage.TAG, AuthDataMessage.PARSER);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        return parserRegistry.get(tag);
    }
}
