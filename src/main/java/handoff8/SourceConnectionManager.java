package handoff8;

import android.content.Context;
import android.os.Handler;

import app.handoff.channel.HandoffChannel;
import app.handoff.model.PairDevice;
import handoff.auth.HandoffSecConnector;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.PairResponse;
import hichain.HiChainPcAdapter;
import util.LogUtils;

public final class SourceConnectionManager {
    public static volatile SourceConnectionManager instance;
    public Context context;
    public HandoffSecConnector session = null;
    public HandoffChannel channel = null;
    public Handler handler = null;

    /**
     * Hears the end of the HiChain PAKE session opened for an already paired PC: success sends the
     * pair result for the device HiChain paired with, failure only logs.
     */
    public final HiChainPcAdapter.PairResultCallback authCallback = result -> {
        LogUtils.logInfo("HandoffSourceConnMgr", "auth session result: " + result);
        PairDevice device = HiChainPcAdapter.getInstance().pairedDevice;
        if (result == 0 && device != null) {
            sendPairResult(device, null);
        }
    };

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

    /**
     * Reports a verified pairing through the current session, as connectSession does. The PC's
     * pair response is not needed for that; without a session nothing is sent.
     */
    public final void sendPairResult(PairDevice pairDevice, PairResponse pairResponse) {
        HandoffSecConnector session = this.session;
        if (session != null && pairDevice != null) {
            session.sendPairResult(pairDevice.deviceName, pairDevice.deviceId, true, true, 0);
        }
    }
}
