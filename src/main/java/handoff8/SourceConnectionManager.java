package handoff8;

import android.content.Context;
import android.os.Handler;

import app.handoff.channel.HandoffChannel;
import app.handoff.model.PairDevice;
import handoff.auth.HandoffSecConnector;
import handoff.protocol.ConnectionConfigMessage;
import util.LogUtils;

public final class SourceConnectionManager {
    public static volatile SourceConnectionManager instance;
    public Context context;
    public HandoffSecConnector session = null;
    public HandoffChannel channel = null;
    public Handler handler = null;

    /**
     * Double-checked locking. The volatile field makes the constructed instance visible to other
     * threads.
     */
    public static SourceConnectionManager getInstance() {
        if(SourceConnectionManager.instance == null) {
            LogUtils.logInfo("HandoffSourceConnMgr", "getInstance: instance is null");
            synchronized(SourceConnectionManager.class) {
                if(SourceConnectionManager.instance == null) {
                    LogUtils.logInfo("HandoffSourceConnMgr", "instance is null");
                    SourceConnectionManager.instance = new SourceConnectionManager();
                }
            }
        }

        return SourceConnectionManager.instance;
    }

    public final void connectSession(PairDevice pairDevice, ConnectionConfigMessage configMessage) {
        HandoffSecConnector session = this.session;
        // Does nothing when no session exists. Otherwise configMessage must be non-null.
        if(session != null) {
            session.sendPairResult(configMessage.deviceName, pairDevice.deviceId, true, true, 0);
        }
    }
}
