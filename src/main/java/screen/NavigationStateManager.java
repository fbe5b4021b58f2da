package screen;

/**
 * Holds the listener told when the navigation mode (gesture / three keys) changes during share
 * screen.
 */
public final class NavigationStateManager {
    private static NavigationStateManager instance;

    public volatile NavigationStateListener listener;

    public static synchronized NavigationStateManager getInstance() {
        if (instance == null) {
            instance = new NavigationStateManager();
        }
        return instance;
    }

    public void notifyNavigationStateChanged(int state) {
        NavigationStateListener current = listener;
        if (current != null) {
            current.onNavigationStateChanged(state);
        }
    }

    public interface NavigationStateListener {
        default void onNavigationStateChanged(int state) {
        }
    }
}
