/*
 * Holds the inputs for a connection request: context, type, peer id, service name and listener;
 * token starts null and is not set by the constructor.
 */
package handoff.security;

import android.content.Context;

public final class ConnectionParams {
    public ParamsListener callback;
    public Context context;
    public byte[] token = null;

    public String peerId;
    public String serviceName;
    public int type;

    public ConnectionParams(Context context, int type, String peerId, String serviceName, ParamsListener listener) {
        this.context = context;
        this.callback = listener;

        this.peerId = peerId;
        this.type = type;
        this.serviceName = serviceName;
    }

    public interface ParamsListener {
    }
}
