/*
 * Forwards channel callbacks for one source connection to the static handlers of
 * PhonePadSourceConnect2. Each open or failure outcome is first recorded for stage 5 in the
 * RadarTableManager table, and a close only closes the pair manager's channel.
 */
package handoff.source;

import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import java.util.Objects;
import util.LogUtils;

public final class ChannelListener implements ChannelBase.ChannelCallback {
    public final PhonePadSourceConnect2 source;

    public ChannelListener(PhonePadSourceConnect2 source) {
        this.source = source;
    }

    @Override
    public final void onStatus(int errorCode) {
        // Every status callback is treated as a failure. The code is stored before the package and
        // stage reports, and onConnectFailed then closes the session.
        RadarTableManager.InstanceHolder.INSTANCE.putField("errorCode", errorCode);
        RadarTableManager.InstanceHolder.INSTANCE.reportCallPackage();
        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(5, 2);
        PhonePadSourceConnect2.onConnectFailed(source, errorCode);
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        LogUtils.logInfo("Handoff-PhonePadSourceNearbyConnect", "onSessionChannelConnected");
        RadarTableManager.InstanceHolder.INSTANCE.reportCallPackage();
        RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(5, 1);
        PhonePadSourceConnect2.onChannelConnected(source, channel);
        // This runs after onChannelConnected, so the pending open-failure timeout is removed only
        // once the channel has been wired into the managers.
        PhonePadSourceConnect2.cancelPendingConnect(source);
    }

    @Override
    public final void onClosed() {
        Objects.requireNonNull(source);
        HandoffPairConnManager.InstanceHolder.INSTANCE.closeChannel();
    }
}
