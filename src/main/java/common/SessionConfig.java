package common;

/**
 * State of a soft bus session to a peer: whether the session is up and the peer device id it
 * was opened with. HandoffChannelAdapter builds one when a soft bus command channel connects,
 * and (false, the PC's Bluetooth address) when a PC opens a Bluetooth command channel; a fallback
 * of (false, "") stands for no session.
 */
public final class SessionConfig {
    public final boolean connected;

    public final String peerDeviceId;

    public SessionConfig(boolean connected, String peerDeviceId) {
        this.connected = connected;
        this.peerDeviceId = peerDeviceId;
    }
}
