package tasks;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import handoff.security.HiChainManager;
import util.LogUtils;

/**
 * Waits for the HiChain service to connect and then builds the HiChain server on the channel,
 * the step buildHiChainServer postponed because HiChain was not connected yet.
 */
public final class HiChainConnectTask implements HiChainManager.ConnectResultCallback {
    private static final String TAG = "Handoff-HandoffSinkAdapter";

    public final HandoffSinkConnManager manager;

    public final HandoffChannel channel;

    public final int type;

    public HiChainConnectTask(HandoffSinkConnManager manager, HandoffChannel channel, int type) {
        this.manager = manager;
        this.channel = channel;
        this.type = type;
    }

    @Override
    public void onResult(boolean result) {
        LogUtils.logInfo(TAG, "hiChain connect result " + result + ", type " + type);
        if (!result) {
            Log.e(TAG, "hiChain connect failed, server not built");
            return;
        }
        manager.buildHiChainServer(channel);
    }
}
