package handoff.stream;

/**
 * Thrown by AbstractStreamChannel when a frame cannot be encrypted for sending.
 */
public class EncryptException extends Exception {
    public EncryptException() {
        super();
    }
}
