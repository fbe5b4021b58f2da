/*
 * Wraps a caller's callback so that when a result arrives, the request's key is first removed from
 * the client's pending-call map, then the result is forwarded to the delegate.
 */
package app.decision;

import android.os.RemoteException;

import java.util.Map;

public final class CallListCleanupCallback extends ResultCallback {
    public final CallClient client;
    public final String key;

    public CallListCleanupCallback(CallClient callClient, String callbackKey) {
        this.client = callClient;
        this.key = callbackKey;
    }

    @Override
    public final void deliverResult(Map map) throws RemoteException {
        // A null key means the original callback was null, so there is no entry to remove.
        if (this.key != null) {
            this.client.pendingCalls.remove(this.key);
        }
        ResultCallback target = this.delegate;
        if (target != null) {
            target.deliverResult(map);
        }
    }
}
