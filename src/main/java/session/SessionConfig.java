package session;

/**
 * Where a triple-mode clipboard channel sends to: the peer's device id, and whether large
 * payloads go over a soft bus session (transport) instead of the transfer init request.
 */
public final class SessionConfig {
    public Object deviceId;

    public boolean transport;

    public SessionConfig(String deviceId, boolean transport) {
        this.deviceId = deviceId;
        this.transport = transport;
    }
}
