package app.handoff3;

import android.telephony.TelephonyManager;

import util.LogUtils;

/**
 * Tracks whether the current phone call was dialled out or came in, from the call state changes:
 * a call that goes off hook without ringing first is an outgoing call.
 */
public final class CallDirectionManager {
    private static final String TAG = "Handoff-CallDirectionManager";

    private static final CallDirectionManager INSTANCE = new CallDirectionManager();

    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    private boolean callOut = false;

    private CallDirectionManager() {
    }

    public static CallDirectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Feeds one TelephonyManager call state (CALL_STATE_IDLE, RINGING or OFFHOOK).
     */
    public synchronized void onCallStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && lastState == TelephonyManager.CALL_STATE_IDLE) {
            callOut = true;
        } else if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_IDLE) {
            callOut = false;
        }
        lastState = state;
        LogUtils.logInfo(TAG, "onCallStateChanged state: " + state + ", callOut: " + callOut);
    }

    /**
     * Whether the current call is an outgoing one.
     */
    public synchronized boolean isCallOut() {
        return callOut;
    }
}
