/*
 * Holds the HandoffCallManager it was built with, for use as a CallStateMonitor listener.
 */
package app.handoff10;

public final class HandoffManagerAdapter implements CallStateMonitor.Listener {

    public final HandoffCallManager manager;

    public HandoffManagerAdapter(HandoffCallManager handoffCallManager) {
        this.manager = handoffCallManager;
    }
}
