package util;

import java.security.SecureRandom;

/**
 * Token handed to the peer when a business channel is built over the soft bus.
 */
public final class KeyUtils {
    /**
     * Hex text of the current token; null until the first update.
     */
    public static volatile String sToken;

    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyUtils() {
    }

    /**
     * Fills the first length bytes of buffer with random bytes and returns buffer.
     */
    public static byte[] generateBytes(byte[] buffer, int length) {
        byte[] random = new byte[length];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buffer, 0, length);
        return buffer;
    }

    /**
     * Replaces the current token with the hex text of tokenBytes.
     */
    public static void updateToken(byte[] tokenBytes) {
        sToken = HandoffSecurity.toHex(tokenBytes, tokenBytes.length);
    }
}
