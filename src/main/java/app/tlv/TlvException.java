package app.tlv;

/**
 * Thrown by TlvUtil when a buffer does not hold well-formed tag-length-value records.
 */
public final class TlvException extends Exception {
    public TlvException(String message) {
        super(message);
    }
}
