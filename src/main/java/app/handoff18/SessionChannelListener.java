/*
 * Handles the session channel callbacks for a PhonePadSinkNearbyConnect. When the channel opens,
 * it stores the channel and its addresses in the connection managers, starts the owner's connector
 * on a HandoffChannel wrapper and re-arms the owner's timeouts. A status callback reports the
 * failed open to both the peer and the fail info, and a close hands the session to the conn
 * handler and runs the pending task.
 */
package app.handoff18;

import android.os.Handler;

import app.handoff.channel.HandoffChannel;

import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;

import channel.Channel;
import channel.ChannelBase;

import util.LogUtils;

public final class SessionChannelListener implements ChannelBase.ChannelCallback {
    private static final String TAG = "Handoff-PhonePadSinkNearbyConnect";

    public final PhonePadSinkNearbyConnect owner;

    public SessionChannelListener(PhonePadSinkNearbyConnect owner) {
        this.owner = owner;
    }

    @Override
    public final void onClosed() {
        PhonePadSinkNearbyConnect phonePadSinkNearbyConnect = owner;
        Handler handler = HandoffSinkConnManager.getConnHandler();
        if (handler != null) {
            // Message 8 carries the owner's current session, which is null if reset has already
            // run.
            handler.sendMessage(handler.obtainMessage(8, 0, 0, phonePadSinkNearbyConnect.session));
        }
        PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
        connManager.sendAbnormalDisconnectPoint("abnormalCloseSession", FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId());
        connManager.runPendingTask();
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(5, 1);
        LogUtils.logInfo(TAG, "onSessionChannelConnected");
        // Takes the owner's lock, as reset does. The 30-second open-session timeout is dropped and
        // a 5-second wait for the build-business-channel response starts.
        synchronized (owner) {
            if (owner.timeoutHandler != null) {
                owner.timeoutHandler.removeMessages(1);
                owner.timeoutHandler.removeMessages(2);
                owner.timeoutHandler.sendEmptyMessageDelayed(2, 5000L);
            }
            owner.session = channel;
        }
        HandoffSinkP2pConnManager.getInstance().setWifiP2pState(true);
        HandoffSinkP2pConnManager.getInstance().peerAddress = (String) channel.getPeerIp().orElse(null);
        HandoffSinkP2pConnManager.getInstance().localIp = (String) channel.getLocalIp().orElse(null);
        HandoffSinkP2pConnManager.getInstance().is24G = channel.getP2pBand() == 1;
        HandoffSinkConnManager.getInstance().remoteDeviceId = (String) channel.getPeerDeviceId().orElse("");
        HandoffChannel handoffChannel = new HandoffChannel(channel);
        // The connector starts on the wrapper, and that same wrapper is stored as the manager's
        // command channel.
        owner.startConnector(handoffChannel);
        HandoffSinkConnManager n = HandoffSinkConnManager.getInstance();
        n.sessionChannel = channel;
        n.cmdChannel = handoffChannel;
        // If the owner does not open the session itself, the session info is sent now; otherwise
        // it is sent after the source negotiate result.
        if (!owner.needOpenSession) {
            owner.sendSessionInfo();
        }
        PhonePadSinkConnManager.SingletonHolder.instance.notifyCmdChannelStateChanged(handoffChannel, owner.sessionKey);
        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1, owner.sessionKey);
    }

    @Override
    public final void onStatus(int status) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("errorCode", status);
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(5, 2);
        // The same status code goes to the peer as the open-cmd-channel result and into the
        // open-session fail info.
        owner.sendOpenCmdChannelResult(status);
        PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), status);
    }
}
