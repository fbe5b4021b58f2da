/*
 * Lifecycle callbacks for a connection: start, state changes, per-state events, close.
 */
package app.handoff.callback;

public interface ConnectionCallback {
    void onStart();

    void onStateChanged(int state);

    void onEvent(int state, int event);

    void onClosed();
}
