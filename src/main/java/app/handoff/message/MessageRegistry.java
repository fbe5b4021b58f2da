/*
 * TlvCodec that resolves five tags to message parsers through a static map: 0x303 device info,
 * 0x403 session info, 0x603 long, 0x703 single int and 0x903 empty. Its shared instance lives in a
 * holder class, so it is built the first time InstanceHolder is touched.
 */
package app.handoff.message;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import java.util.HashMap;

public final class MessageRegistry extends TlvCodec {
    public static final class InstanceHolder {
        public static final MessageRegistry INSTANCE = new MessageRegistry();
    }

    public static HashMap<Integer, TlvItem.Creator<?>> types
        = new HashMap<Integer, TlvItem.Creator<?>>() {
        {
            put(0x303, DeviceInfoMessage.PARSER);
            put(0x403, SessionInfoMessage.PARSER);
            put(0x603, LongMessage.PARSER);
            put(0x703, SingleIntMessage.PARSER);
            put(0x903, EmptyMessage.PARSER);
        }
    };

    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        // Returns null for any tag not put in the map above.
        return types.get(tag);
    }


}
