package protocol;

/**
 * Result of a peer cancel handed to callback.ConnectListener: code 0 when the user cancelled,
 * -1 otherwise.
 */
public final class CancelResult {
    public int code;
}
