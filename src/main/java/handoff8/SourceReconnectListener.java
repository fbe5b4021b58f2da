/*
 * Handles the HiChain reconnect result for one paired device: it cancels message 73 on the
 * manager's handler, posts message 60 carrying the device on success, and clears the adapter's
 * reconnect callback on every outcome.
 */
package handoff8;

import android.os.Handler;

import app.handoff.model.PairDevice;
import handoff.security.HiChainManager;
import hichain.HiChainPcAdapter;
import util.LogUtils;

public final class SourceReconnectListener implements HiChainManager.ConnectResultCallback {
    public final PairDevice device;
    public final SourceConnectionManager manager;

    public SourceReconnectListener(SourceConnectionManager sourceConnectionManager, PairDevice pairDevice) {
        this.manager = sourceConnectionManager;
        this.device = pairDevice;
    }

    @Override
    public final void onResult(boolean success) {
        this.manager.handler.removeMessages(73);
        if(success && this.device != null) {
            LogUtils.logInfo("HandoffSourceConnMgr", "hichain reconnect success");
            Handler handler = this.manager.handler;
            handler.sendMessage(handler.obtainMessage(60, 0, 0, this.device));
        }
        else {
            LogUtils.logInfo("HandoffSourceConnMgr", "hichain reconnect failed");
        }
        // Cleared after either outcome, so this listener serves a single reconnect attempt.
        HiChainPcAdapter.getInstance().reconnectCallback = null;
    }
}
