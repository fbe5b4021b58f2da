package dorvitro;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

/**
 * The tags of the PC's co-auth requests on the co-auth frame (the pause frame): 257 unlock, 770 key
 * exchange, 1025 cancel lock and 1666 public key. Any other tag gives null from findCreator.
 */
public final class CoAuthMessageRegistry extends TlvCodec {
    public static final HashMap<Integer, TlvItem.Creator<?>> TYPES = new HashMap<>();

    public static final CoAuthMessageRegistry INSTANCE = new CoAuthMessageRegistry();

    static {
        TYPES.put(0x101, CoAuthRequestMessage.UNLOCK_CREATOR);
        TYPES.put(0x302, CoAuthRequestMessage.KEY_EXCHANGE_CREATOR);
        TYPES.put(0x401, CoAuthRequestMessage.CANCEL_CREATOR);
        TYPES.put(0x682, RawPayloadMessage.CREATOR);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        return TYPES.get(tag);
    }
}
