/*
 * Holds a context and listener for secret handling; the secret, peer id and service name start
 * null and are not set by the constructor.
 */
package handoff.security;

import android.content.Context;

public final class SecretParams {
    public Context context;
    public SecretListener listener;

    public byte[] secret = null;
    public String peerId = null;
    public String serviceName = null;

    public SecretParams(Context context, SecretListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface SecretListener {
    }
}
