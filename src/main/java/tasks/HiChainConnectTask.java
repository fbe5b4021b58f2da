package tasks;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import handoff.security.HiChainManager;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

/**
 * Waits for the HiChain service connection, then carries on with the step that needed it. Kind 2
 * builds the HiChain server on the channel.
 */
public final class HiChainConnectTask implements HiChainManager.ConnectResultCallback {
    public final HandoffSinkConnManager manager;
    public final HandoffChannel channel;
    public final int kind;

    public HiChainConnectTask(HandoffSinkConnManager manager, HandoffChannel channel, int kind) {
        this.manager = manager;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public final void onResult(boolean connected) {
        if (!connected) {
            Log.e("handoff Sink BtConnMgr", "hichain connect fail");
            if (manager.connHandler != null) {
                manager.connHandler.sendFailMessage("hichainConnectFail");
            }
            return;
        }
        if (kind == 2) {
            manager.buildHiChainServer(channel);
        }
    }
}
