/*
 * TLV codec that creates TlvParcel instances and resolves tags to item creators from a static map.
 * The map registers tags 257, 513 and 898 for DeviceInfoMessage, DeviceNameMessage and
 * SessionMessage.
 */
package app.handoff.message3;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import java.util.HashMap;

public final class MessageRegistry extends TlvCodec {

    public static MessageRegistry instance = new MessageRegistry();

    public static HashMap<Integer, TlvItem.Creator<?>> factories;

    @Override
    public CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        // The int tag is boxed to match the Integer keys, and a tag that is not registered returns
        // null.
        return factories.get(tag);
    }

    static {
        // The map is filled completely before it is assigned to factories, so findCreator never
        // sees it half-built.
        HashMap<Integer, TlvItem.Creator<?>> mapRegistry = new HashMap<>(1);
        mapRegistry.put(257, DeviceInfoMessage.CREATOR);
        mapRegistry.put(513, DeviceNameMessage.CREATOR);
        mapRegistry.put(898, SessionMessage.CREATOR);
        factories = mapRegistry;
    }
}
