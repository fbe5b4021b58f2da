package cast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.handoff12.HandoffThread;
import util.LogUtils;

/**
 * Holds the state of the phone's cast to the connected PC. Events arrive as messages on handler,
 * which runs on the handoff thread; 17 tells that the command channel to the PC is gone, which
 * ends any cast.
 */
public final class CastStateManager {
    private static final String TAG = "Handoff-CastStateManager";

    public static final int STATE_IDLE = 0;

    private static final int MSG_CMD_CHANNEL_DISCONNECTED = 17;

    private static volatile CastStateManager instance;

    public final Handler handler;

    public volatile int castState = STATE_IDLE;

    private CastStateManager() {
        handler = new StateHandler(HandoffThread.ensureLooper());
    }

    public static CastStateManager getInstance() {
        if (instance == null) {
            synchronized (CastStateManager.class) {
                if (instance == null) {
                    instance = new CastStateManager();
                }
            }
        }
        return instance;
    }

    private final class StateHandler extends Handler {
        StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CMD_CHANNEL_DISCONNECTED) {
                LogUtils.logInfo(TAG, "cmd channel disconnected, cast state " + castState + " -> idle");
                castState = STATE_IDLE;
            }
        }
    }
}
