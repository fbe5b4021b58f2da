/*
 * Serves as a TlvCodec that turns message tags into the creators able to decode them, and hands
 * out TlvParcel objects as its parcels. One shared instance sits in INSTANCE. TYPES, filled once
 * when the class loads, is the lookup table findCreator consults. Its entries come from this
 * package and from app.handoff8, and each value is the creator field of the message class named.
 */
package protocol;

import app.handoff8.DisconnectDataNotify;
import app.handoff8.DisconnectDataResponse;
import app.handoff8.PlainMessage;
import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.HashMap;

public final class MessageRegistry extends TlvCodec {

    public static MessageRegistry INSTANCE = new MessageRegistry();
    public static HashMap<Integer, TlvItem.Creator<?>> TYPES;

    // Maps message tags to the creators that decode them.
    static {
        TYPES = new HashMap<>();
        TYPES.put(258, TextMessage.FACTORY);
        TYPES.put(386, DeviceStatePacket.PARSER);
        TYPES.put(514, FileChunk.PARSER);
        TYPES.put(642, Catalog.PARSER);
        TYPES.put(770, TimedMessage.FACTORY);
        TYPES.put(898, FrameMessage.FACTORY);
        TYPES.put(12290, PlainMessage.CREATOR);
        TYPES.put(12418, DisconnectDataResponse.CREATOR);
        TYPES.put(12289, DisconnectDataNotify.CREATOR);
        TYPES.put(1026, Download.PARSER);
        TYPES.put(1154, Transfer.PARSER);
        TYPES.put(1282, DeviceNamePacket.PARSER);
        TYPES.put(1410, ConnectRequest.TLV_CREATOR);
        TYPES.put(3074, TokenMessage.TLV_CREATOR);
        TYPES.put(3202, NameCount.TLV_CREATOR);
        TYPES.put(1538, ListMessage.FACTORY);
        TYPES.put(1666, NamedListMessage.FACTORY);
        TYPES.put(1794, StringListMessage.FACTORY);
        TYPES.put(1922, ElevenFieldMessage.FACTORY);
        TYPES.put(2050, FileListMessage.TLV_CREATOR);
        TYPES.put(2178, FileBatch.TLV_CREATOR);
        TYPES.put(2562, DetailMessage.FACTORY);
        TYPES.put(2690, CodeMessage.FACTORY);
        TYPES.put(12546, EmptyMessageOne.FACTORY);
        TYPES.put(12674, BytesMessage.FACTORY);
    }

    @Override
    public final CommandCodec newParcel() {
        // Each call returns a fresh TlvParcel.
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        // HashMap.get returns null for a tag with no entry, so callers receive null rather than an
        // exception for any unregistered tag.
        return TYPES.get(tag);
    }
}
