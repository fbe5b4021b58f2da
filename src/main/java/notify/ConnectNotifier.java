package notify;

/**
 * Single notifier of PC connection events; built on first use.
 */
public final class ConnectNotifier {
    private static volatile ConnectNotifier instance;

    private ConnectNotifier() {
    }

    public static ConnectNotifier getInstance() {
        if (instance == null) {
            synchronized (ConnectNotifier.class) {
                if (instance == null) {
                    instance = new ConnectNotifier();
                }
            }
        }
        return instance;
    }
}
