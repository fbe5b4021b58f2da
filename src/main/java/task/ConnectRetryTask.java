package task;

import android.os.Handler;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

import handoff.source.PhonePadSourceConnect2;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import handoff8.ActionConsumer;
import util.LogUtils;

import java.util.Optional;

/**
 * Runs once the authenticated peer is online: tells the peer to open the connect channel, arms
 * the open-failure timeout on the source's handler and opens the session through the session
 * connector registered for the peer's open-session direction.
 */
public final class ConnectRetryTask implements Runnable {
    private static final String TAG = "Handoff-PhonePadSourceNearbyConnect";

    private static final String SESSION_NAME = "com.huawei.pcassistant.phonepad-connect-channel";

    private static final long OPEN_TIMEOUT_MS = 30000L;

    public final PhonePadSourceConnect2 source;

    public final String remoteDeviceId;

    public final int errCode;

    /**
     * The source handler's message that reports the open failure when the channel does not open
     * in time.
     */
    public final int timeoutMessage;

    public ConnectRetryTask(PhonePadSourceConnect2 source, String remoteDeviceId, int errCode, int timeoutMessage) {
        this.source = source;
        this.remoteDeviceId = remoteDeviceId;
        this.errCode = errCode;
        this.timeoutMessage = timeoutMessage;
    }

    @Override
    public void run() {
        LogUtils.logInfo(TAG, "open session channel, direction:" + source.peerMode);
        source.sendConnectChannelCmd(0, errCode);
        Handler handler = source.handler;
        if (handler != null) {
            handler.removeMessages(timeoutMessage);
            handler.sendEmptyMessageDelayed(timeoutMessage, OPEN_TIMEOUT_MS);
        }
        HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
        ChannelConfig channelConfig = new ChannelConfig(remoteDeviceId, SESSION_NAME, PadCommonUtils.DEFAULT_CHANNEL,
            Ipv4Util.getProtocolTypesV4(pairConnManager.isHandoffStarted));
        source.reportSessionInfo(channelConfig);
        Optional.ofNullable(pairConnManager.sessionOpeners.get(source.peerMode))
            .ifPresent(new ActionConsumer(source, channelConfig, 1));
    }
}
