package projection.ui;

import android.content.Intent;

/**
 * projection ui layer state
 */
public final class ProjectionUiState {

    /**
     * singleton instance
     */
    public static volatile ProjectionUiState instance;

    /**
     * projection ui status
     */
    public String uiStatus = "defaultUiStatus";

    /**
     * saved intent
     */
    public Intent intent = null;

    public static final Object lock = new Object();

    /**
     * get instance
     *
     * @return ProjectionUiState
     */
    public static synchronized ProjectionUiState getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ProjectionUiState();
                }
            }
        }
        return instance;
    }
}
