package app.veldalin;

/**
 * Told by a disconnect-service connection: the continuity disconnect service is bound, and later
 * the result of the disconnect it was asked for (100 still disconnecting, 101 done, 103 not
 * supported, others failed).
 */
public interface ProjectionCallback {
    void onConnected();

    void onDisconnectDone(int result);
}
