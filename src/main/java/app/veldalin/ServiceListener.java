package app.veldalin;

/**
 * Told once the cast player service has been bound and its events subscribed.
 */
public interface ServiceListener {
    void onSubscribed();
}
