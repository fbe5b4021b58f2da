/*
 * Supplies the TLV codec with the decoder for each message tag it reads, through a fixed static
 * table from tag value to decoder.
 */
package handoff.dfs;

import app.handoff8.HandoffDFSCreateGroupNotification;
import app.handoff8.HandoffDFSOpenFileRequest;
import app.handoff8.HandoffDFSOpenFileResponse;
import app.handoff8.HandoffDfsSwitchCommand;
import app.handoff8.HmdfsActionNotification;
import app.handoff8.HmdfsLocalSwitchStateNotification;
import app.handoff8.HmdfsMessageNotification;
import app.handoff8.HmdfsRemoteSwitchStateResponse;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import java.util.HashMap;

public final class ProtocolRegistry extends TlvCodec {
    /**
     * Created before the static block fills registry, which does not matter because findCreator
     * reads the map only when called.
     */
    public static ProtocolRegistry instance = new ProtocolRegistry();

    public static HashMap<Integer, TlvItem.Creator<?>> registry;

    static {
        registry = new HashMap<Integer, TlvItem.Creator<?>>();
        registry.put(0x0101, HandoffDFSCreateGroupNotification.DECODER);
        registry.put(0x0202, HandoffDFSOpenFileRequest.DECODER);
        registry.put(0x0282, HandoffDFSOpenFileResponse.DECODER);
        registry.put(0x0301, HandoffDfsSwitchCommand.DECODER);
        registry.put(0x0601, HmdfsLocalSwitchStateNotification.DECODER);
        registry.put(0x0701, HmdfsRemoteSwitchStateResponse.DECODER);
        registry.put(0x0801, HmdfsMessageNotification.DECODER);
        registry.put(0x0901, HmdfsActionNotification.DECODER);
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int tag) {
        // Returns null for any tag not listed above, so the codec gets no decoder for unknown
        // messages.
        return registry.get(tag);
    }
}
