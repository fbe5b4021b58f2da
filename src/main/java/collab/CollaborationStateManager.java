package collab;

import util.LogUtils;

/**
 * Whether the phone is in a multi-screen collaboration with the PC, and whether the connection
 * is to be kept when the collaboration ends.
 */
public final class CollaborationStateManager {
    private static final String TAG = "CollaborationStateManager";

    private static CollaborationStateManager instance;

    /** Set while the connection must outlive the collaboration (e.g. a reconnect is pending). */
    public volatile boolean keepConnected = false;

    private volatile boolean collaborating = false;

    public static synchronized CollaborationStateManager getInstance() {
        if (instance == null) {
            instance = new CollaborationStateManager();
        }
        return instance;
    }

    public void setCollaborating(boolean isCollaborating) {
        LogUtils.logInfo(TAG, "setCollaborating: " + isCollaborating);
        collaborating = isCollaborating;
    }

    public boolean isCollaborating() {
        return collaborating;
    }
}
