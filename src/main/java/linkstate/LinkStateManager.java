/*
 * Process-wide record of the link state, held in a volatile field so a value set on one thread is
 * seen on the others.
 */
package linkstate;

import util.LogUtils;

/**
 * State of the phone-pad link: 0 idle, 1 connected, 2 reconnecting.
 */
public final class LinkStateManager {
    private static final String TAG = "Handoff-LinkStateManager";

    /**
     * Guarded by the synchronized getInstance, which creates it on first use.
     */
    private static LinkStateManager instance;

    private volatile int state = 0;

    public static synchronized LinkStateManager getInstance() {
        if (instance == null) {
            instance = new LinkStateManager();
        }
        return instance;
    }

    /**
     * Stores and logs only on a change: setState(1) twice from idle logs "0 -> 1" once.
     */
    public void setState(int newState) {
        if (state != newState) {
            LogUtils.logInfo(TAG, "link state " + state + " -> " + newState);
            state = newState;
        }
    }

    public int getState() {
        return state;
    }
}
