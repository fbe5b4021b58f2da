/*
 * Stores the receiver given at construction for listener subclasses.
 */
package handoff.stream;

public abstract class BaseListener implements HandoffDataReceiver.Listener {
    public HandoffDataReceiver receiver;

    public BaseListener(HandoffDataReceiver handoffDataReceiver) {
        receiver = handoffDataReceiver;
    }
}
