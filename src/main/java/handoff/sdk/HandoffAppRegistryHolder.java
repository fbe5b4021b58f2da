/*
 * Lazily creates one shared holder with double-checked locking on lock and a volatile field;
 * serviceCallback starts null until something assigns it.
 */
package handoff.sdk;

public final class HandoffAppRegistryHolder {
    public static volatile HandoffAppRegistryHolder instance;

    public static final Object lock = new Object();

    public HandoffServiceCallback serviceCallback;

    public static HandoffAppRegistryHolder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HandoffAppRegistryHolder();
                }
            }
        }
        return instance;
    }
}
