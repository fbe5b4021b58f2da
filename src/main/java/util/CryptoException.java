package util;

/**
 * Thrown when an encryption, decryption or key store step fails; the message names the step.
 */
public class CryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }
}
