/*
 * Holds one process-wide broadcast receiver that passes Wi-Fi and Wi-Fi P2P broadcasts on to
 * registered MediaCallback listeners. getInstance builds it lazily. The constructor only creates
 * the receiver and its four-action filter; it does not register them with the context. Each action
 * goes to a different listener method: the two state broadcasts pass an integer, and the other two
 * pass the whole intent.
 */
package app.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import util.LogUtils;

/**
 * 相关wi-fi、wifi p2p广播
 */
public final class WifiP2pReceiverManager {
    /**
     * onReceive holds this set's lock while iterating, as Collections.synchronizedSet requires,
     * and every listener call runs under that lock.
     */
    public final Set<MediaCallback> listeners;
    public BroadcastReceiver receiver;
    public IntentFilter filter;
    public Context context;
    /**
     * volatile, so the unlocked read in getInstance never sees a partly built instance.
     */
    public static volatile WifiP2pReceiverManager networkReceiver;
    public static final Object LOCK = new Object();

    public WifiP2pReceiverManager() {
        listeners = Collections.synchronizedSet(new HashSet());
        receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts with no action are ignored.
                        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                            Log.w("onehop-WifiP2pPhyReceiverManager", "invalid intent");
                            return;
                        }
                        String action = intent.getAction();
                        if (action == null) {
                            Log.w("onehop-WifiP2pPhyReceiverManager", "receive null action");
                            return;
                        }
                        LogUtils.logInfo("onehop-WifiP2pPhyReceiverManager", "receive " + action);
                        switch (action) {
                            case "android.net.wifi.WIFI_STATE_CHANGED":
                                // 0 is used when the wifi_state extra is missing.
                                int state = CollaborationUtils.readIntExtra(intent,
                                        "wifi_state", 0);
                                TextHelper.logDebugStringInt("wifi switch state is ", state, "onehop-WifiP2pPhyReceiverManager");
                                // A listener must not add or remove listeners from inside this
                                // call, because the HashSet iterator fails on changes made during
                                // iteration.
                                synchronized (listeners) {
                                    for (MediaCallback listener : listeners) {
                                        listener.onStatusChanged(state);
                                    }
                                }
                                break;
                            // INTERFACE_CREATED goes to onStopIntent and CONNECTION_STATE_CHANGE
                            // to onStartIntent, each with the whole intent, so listeners read the
                            // extras themselves.
                            case "android.net.wifi.p2p.INTERFACE_CREATED":
                                synchronized (listeners) {
                                    for (MediaCallback listener : listeners) {
                                        listener.onStopIntent(intent);
                                    }
                                }
                                break;
                            case "android.net.wifi.p2p.CONNECTION_STATE_CHANGE":
                                synchronized (listeners) {
                                    for (MediaCallback listener : listeners) {
                                        listener.onStartIntent(intent);
                                    }
                                }
                                break;
                            case "android.net.wifi.p2p.CONNECT_STATE_CHANGE":
                                // Read from the extraState extra, with 0 when it is missing, and
                                // passed to onResult.
                                int serState =
                                        CollaborationUtils.readIntExtra(intent,
                                                "extraState", 0);
                                TextHelper.logDebugStringInt("magiclink p2p state: ", serState, "onehop-WifiP2pPhyReceiverManager");
                                synchronized (listeners) {
                                    for (MediaCallback listener : listeners) {
                                        listener.onResult(serState);
                                    }
                                }
                        }
                    }
                };
        // The application context is read only once, when the singleton is built.
        this.context = OneHopApplication.themeContext;
        this.filter = new IntentFilter();
        this.filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        this.filter.addAction("android.net.wifi.p2p.CONNECT_STATE_CHANGE");
        this.filter.addAction("android.net.wifi.p2p.INTERFACE_CREATED");
    }

    /**
     * The first null check avoids locking once the instance exists; the second, under LOCK, stops
     * two threads from each building one.
     */
    public static WifiP2pReceiverManager getInstance() {
        if (networkReceiver == null) {
            synchronized (LOCK) {
                if (networkReceiver == null) {
                    networkReceiver = new WifiP2pReceiverManager();
                }
            }
        }
        return networkReceiver;
    }
}
