package sink;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import util.LogUtils;

/**
 * Puts the sink's connect state back to idle (SinkMessageConsumer.onReset).
 */
public final class SinkStateManager {
    private static final String TAG = "Handoff-SinkStateManager";

    private static final SinkStateManager INSTANCE = new SinkStateManager();

    public static SinkStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * The Garnetor device is no longer connecting or connected, and its state goes back to 0.
     */
    public void reset() {
        LogUtils.logInfo(TAG, "reset");
        HandoffSinkConnManager.getInstance().releaseDeviceState();
    }
}
