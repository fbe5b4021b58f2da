/*
 * Maps handshake message numbers to names, looked up by HiChainAuthCallback.onDataTransmit. Each
 * response number is its request number plus 32768, so PAKE_REQUEST 1 pairs with PAKE_RESPONSE
 * 32769.
 */
package handoff.security;

import java.util.HashMap;

public final class MessageCodes {
    public static HashMap<Integer, String> messageNames = new HashMap<>(10);

    static {
        messageNames.put(1, "PAKE_REQUEST");
        messageNames.put(32769, "PAKE_RESPONSE");
        messageNames.put(2, "PAKE_CLIENT_CONFIRM");
        messageNames.put(32770, "PAKE_SERVER_CONFIRM");
        messageNames.put(3, "EXCHANGE_REQUEST");
        messageNames.put(32771, "EXCHANGE_RESPONSE");
        messageNames.put(17, "AUTH_START_REQUEST");
        messageNames.put(32785, "AUTH_START_RESPONSE");
        messageNames.put(18, "AUTH_ACK_REQUEST");
        messageNames.put(32786, "AUTH_ACK_RESPONSE");
    }
}
