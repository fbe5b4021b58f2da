package config;

/**
 * Connection settings for the sink side. autoConfirm, when set, confirms an incoming connection
 * without asking the user; it is off unless a test build turns it on.
 */
public final class ConnectConfig {
    private static final ConnectConfig INSTANCE = new ConnectConfig();

    public volatile boolean autoConfirm = false;

    public static ConnectConfig getInstance() {
        return INSTANCE;
    }
}
