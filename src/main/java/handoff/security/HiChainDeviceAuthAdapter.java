/*
 * Keeps one process-wide HwDeviceAuthManager that every HiChainManager shares, plus a synchronized
 * set of their listeners. connectionCallback sets connected and applies a SinkMessageConsumer
 * action to each listener when the service comes up or goes down, and after a disconnect it calls
 * reconnectHiChain at once. HiChainManager holds this object's lock while it adds or removes
 * listeners and reads or replaces authManager; reconnectHiChain holds the same lock.
 */
package handoff.security;

import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.security.deviceauth.HwDevAuthConnectionCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import util.LogUtils;

public final class HiChainDeviceAuthAdapter {
    private static final String HANDOFF_HICHAIN_ADAPTER = "Handoff-HiChainDeviceAuthAdapter";

    public static HiChainDeviceAuthAdapter sInstance;
    public HwDeviceAuthManager authManager;
    /**
     * Set true only by onServiceConnected and false only by onServiceDisconnected; HiChainManager
     * reads it to decide whether to notify a new listener at once or to disconnect the service.
     */
    public boolean connected = false;

    public Set<HiChainManager.HiChainListener> callbacks;

    public HiChainDeviceAuthAdapter() {
        // The synchronized wrapper lets the forEach calls in connectionCallback and the add and
        // remove calls in HiChainManager run on different threads; being a set, registering one
        // listener twice leaves a single entry.
        callbacks = Collections.synchronizedSet(new HashSet<HiChainManager.HiChainListener>());
    }

    public static synchronized HiChainDeviceAuthAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new HiChainDeviceAuthAdapter();
        }

        return sInstance;
    }

    /*
     * Connection listener for ready or not of device auth manager.
     **/
    public HwDevAuthConnectionCallback connectionCallback = new
            HwDevAuthConnectionCallback() {
                /**
                 * Service start.
                 */
                @Override
                public final void onServiceConnected() {
                    LogUtils.logInfo(HANDOFF_HICHAIN_ADAPTER,
                            "hichainService Connected ...");
                    connected = true;
                    Set<HiChainManager.HiChainListener> listeners = callbacks;

                    if (listeners == null) {
                        Log.e(HANDOFF_HICHAIN_ADAPTER,
                                "onServiceConnected mCallbacks is null");
                        return;
                    }

                    listeners.forEach(SinkMessageConsumer.onConnectionStateOn);
                }

                /**
                 * Service disconnected.
                 */
                @Override
                public final void onServiceDisconnected() {
                    LogUtils.logInfo(HANDOFF_HICHAIN_ADAPTER,
                            "hichainService Disconnected ...");
                    connected = false;
                    Set<HiChainManager.HiChainListener> listeners = callbacks;

                    if (listeners == null) {
                        Log.e(HANDOFF_HICHAIN_ADAPTER,
                                "onServiceDisconnected mCallbacks is null");
                        return;
                    }

                    // Every listener in the set is handed to the same SinkMessageConsumer action,
                    // so all registered HiChainManager listeners learn of the loss before the
                    // reconnect.
                    listeners.forEach(SinkMessageConsumer.onConnectionStateOff);

                    // Server is disconnect, try to reconnect.
                    reconnectHiChain();
                }
            };

    /**
     * Reconnects HiChain.
     */
    public final synchronized void reconnectHiChain() {
        LogUtils.logInfo(HANDOFF_HICHAIN_ADAPTER, "reconnHiChain");

        // Does nothing while authManager is null, which is the case until a HiChainManager has
        // called connectHiChain.
        if (authManager != null) {
            if (connected) {
                // Disconnect first while still marked as connected.
                authManager.disconnectDeviceAuthService();
            }

            authManager.connectDeviceAuthService();
        }
    }
}
