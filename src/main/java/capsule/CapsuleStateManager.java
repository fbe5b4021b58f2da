package capsule;

import android.content.Context;
import android.os.Handler;

import com.huawei.pcassistant.common.OneHopApplication;

import util.LogUtils;

/**
 * Phone-pad control panel state: whether the pad is connected, whether the panel is showing, and
 * the panel's handler (message 1 refreshes the media switch, 2 carries a new device name, 3 means
 * disconnected). The capsule itself is the keep-alive notification held by KeepAliveState.
 */
public final class CapsuleStateManager {
    private static final String TAG = "Handoff-PhonePadControlPanelManager";

    /** Capsule state: -1 while the panel is showing, 0 disconnected, 1 connected. */
    public int capsuleState = 0;

    public boolean isConnected = false;

    public boolean isPanelShowing = false;

    public Handler panelHandler;

    public Context context;

    private CapsuleStateManager() {
    }

    private static final class Holder {
        private static final CapsuleStateManager INSTANCE = new CapsuleStateManager();
    }

    public static CapsuleStateManager getInstance() {
        CapsuleStateManager manager = Holder.INSTANCE;
        if (manager.context == null) {
            manager.context = OneHopApplication.themeContext;
        }
        return manager;
    }

    /**
     * -1 hides nothing but records the open panel; 1 shows the capsule again; 0 removes it.
     */
    public synchronized void updateCapsuleState(int state) {
        LogUtils.logInfo(TAG, "updateCapsuleState: " + state);
        capsuleState = state;
        if (state == 1 && isConnected) {
            KeepAliveState.getInstance().refresh();
        } else if (state == 0) {
            KeepAliveState.getInstance().cancel();
        }
    }

    /** Clears any capsule state left from an earlier process. */
    public synchronized void refresh() {
        LogUtils.logInfo(TAG, "refresh");
        isConnected = false;
        capsuleState = 0;
        KeepAliveState.getInstance().cancel();
    }

    public void sendMsgRefreshMediaSwitch() {
        LogUtils.logInfo(TAG, "sendMsgRefreshMediaSwitch");
        Handler handler = panelHandler;
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /** The pad disconnected: the panel closes and the capsule goes. */
    public synchronized void stop() {
        LogUtils.logInfo(TAG, "stop");
        isConnected = false;
        Handler handler = panelHandler;
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
        updateCapsuleState(0);
    }
}
