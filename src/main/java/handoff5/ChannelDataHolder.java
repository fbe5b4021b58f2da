package handoff5;

import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeManager;

public final class ChannelDataHolder implements IntelligentLifeManager.DataCallback {
    public final byte[] data;
    public final PcLogic owner;

    public ChannelDataHolder(PcLogic pcLogic, byte[] bArr) {
        this.owner = pcLogic;
        // The caller's array is kept by reference, so later writes to it show here.
        this.data = bArr;
    }
}
