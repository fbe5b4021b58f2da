/*
 * Receives the control channel built for the receiver's data connection and registers it with
 * HandoffConnMgr through addShareServer. A null channel is logged and ignored.
 */
package app.handoff12;

import app.ble.MessageListener;
import stream.ControlChannel;
import util.LogUtils;

public final class DataChannelConnectListener implements MessageListener {
    public final HandoffConnMgr owner;

    @Override // app.ble.MessageListener
    public final void onMessage(ControlChannel channel) {
        if (channel != null) {
            LogUtils.logInfo("HandoffConnMgr", "onReceiverConnected buildDataChannelForPcOldBusi success");
            this.owner.addShareServer(channel);
        } else {
            LogUtils.logInfo("HandoffConnMgr", "onReceiverConnected channel is null");
        }
    }

    public DataChannelConnectListener(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
    }
}
