package handoff.garnetor;

/**
 * Hears when the business riding on the sink connection comes up and goes down.
 */
public interface BusinessStateListener {
    void onBusinessConnected();

    void onBusinessDisconnected();
}
