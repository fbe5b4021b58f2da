package sharescreen;

/**
 * Share-screen state of a touched PC monitor: whether its NFC flags allow screen sharing.
 */
public final class HandoffShareScreenManager {
    public volatile boolean shareScreenEnabled = false;

    public static final class Holder {
        public static final HandoffShareScreenManager INSTANCE = new HandoffShareScreenManager();
    }
}
