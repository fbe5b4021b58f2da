package app.handoff.connect;

import handoff.single.SingleConnectManager;

/**
 * Base connect listener.
 *
 */
public abstract class ConnectListener {
    /**
     * Connect to the remote device and report the result through the callback.
     *
     * @param deviceAddress  address of the remote device
     * @param resultCallback callback for connect result
     */
    public abstract void notifyConnect(String deviceAddress, SingleConnectManager.ResultCallback resultCallback);
}
