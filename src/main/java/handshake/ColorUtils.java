package handshake;

/**
 * What the drag-and-drop handshake learned about the peer: its protocol version (Integer.MIN_VALUE
 * until a handshake arrives), its address and the port it accepts file transfers on.
 */
public final class ColorUtils {
    public static volatile int version = Integer.MIN_VALUE;

    public static volatile String clientIp;

    public static volatile int fileTransferPort;

    private ColorUtils() {
    }
}
