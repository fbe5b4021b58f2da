/*
 * Bundles a byte array with its owning PcLogic under the event report callback interface; the
 * class declares no methods of its own.
 */
package handoff5;

import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;

public final class ChannelDataHolder implements HandoffIntelligentManager.EventReportCallback {
    public final byte[] data;
    public final PcLogic owner;

    public ChannelDataHolder(PcLogic pcLogic, byte[] data) {
        this.owner = pcLogic;
        this.data = data;
    }
}
