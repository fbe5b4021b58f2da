package handoff.stream;

/**
 * Thrown by AbstractStreamChannel when a frame cannot be decrypted or parsed on receipt.
 */
public class FrameException extends Exception {
    public FrameException() {
        super();
    }
}
