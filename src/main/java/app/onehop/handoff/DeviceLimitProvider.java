package app.onehop.handoff;

/**
 * Sends a file to the peer of a Wi-Fi P2P channel; returns the sender's result, -1 when it cannot.
 */
public interface DeviceLimitProvider {
    int sendFile(String fileName);
}
