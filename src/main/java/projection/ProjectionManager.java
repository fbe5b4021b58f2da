package projection;

/**
 * Holds the listener told of projection (media switch) changes while a share screen runs.
 */
public final class ProjectionManager {
    private static ProjectionManager instance;

    public volatile ProjectionListener projectionListener;

    public static synchronized ProjectionManager getInstance() {
        if (instance == null) {
            instance = new ProjectionManager();
        }
        return instance;
    }

    public void notifyProjectionChanged(int state) {
        ProjectionListener current = projectionListener;
        if (current != null) {
            current.onProjectionChanged(state);
        }
    }

    public interface ProjectionListener {
        default void onProjectionChanged(int state) {
        }
    }
}
