/*
 * Follows the same callback flow as ChannelListener but without the RadarTableManager reports. A
 * status code goes to onConnectFailed, an opened channel is wired up by onChannelConnected before
 * cancelPendingConnect removes the open-failure timeout, and a close shuts the pair manager's
 * channel.
 */
package handoff.source;

import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import java.util.Objects;
import util.LogUtils;

public final class ConnectCallback implements ChannelBase.ChannelCallback {
    public final PhonePadSourceConnect2 source;

    public ConnectCallback(PhonePadSourceConnect2 source) {
        this.source = source;
    }

    @Override
    public final void onStatus(int errorCode) {
        // Any status, whatever its value, is handled as a failure.
        PhonePadSourceConnect2.onConnectFailed(source, errorCode);
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        LogUtils.logInfo("Handoff-PhonePadSourceNearbyConnect", "onSessionChannelConnected");
        PhonePadSourceConnect2.onChannelConnected(source, channel);
        PhonePadSourceConnect2.cancelPendingConnect(source);
    }

    @Override
    public final void onClosed() {
        Objects.requireNonNull(source);
        HandoffPairConnManager.InstanceHolder.INSTANCE.closeChannel();
    }
}
