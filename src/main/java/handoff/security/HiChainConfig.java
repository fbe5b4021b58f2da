/*
 * Holds a context, listener, optional payload and a service name.
 */
package handoff.security;

import android.content.Context;

import java.util.Locale;

public final class HiChainConfig {
    public Context context;
    public ResultListener listener;

    public String serviceName = "";
    public byte[] payload = null;

    public HiChainConfig(Context context, String serviceName, ResultListener listener) {
        this.context = context;
        this.listener = listener;

        if (serviceName != null) {
            // A fixed locale makes the uppercase result independent of the device language; a null
            // name keeps the empty default.
            this.serviceName = serviceName.toUpperCase(Locale.ENGLISH);
        }
    }

    public interface ResultListener {
    }
}
