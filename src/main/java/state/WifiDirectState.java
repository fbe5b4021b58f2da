/*
 * Tracks whether Wi-Fi Direct is enabled in one lazily built, shared instance whose public
 * available flag other threads may read. The constructor registers a receiver for the P2P state
 * action and passes both the sticky intent returned at registration and later broadcasts to
 * update, the only writer of the flag.
 */
package state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

import com.huawei.pcassistant.common.OneHopApplication;

import util.LogUtils;

/**
 * Whether Wi-Fi Direct (P2P) is enabled on this phone, kept current from the system's P2P state
 * broadcast. The broadcast is sticky, so the state is known as soon as the receiver is registered.
 */
public final class WifiDirectState {
    private static final String TAG = "WifiDirectState";

    private static volatile WifiDirectState instance;

    public volatile boolean available;

    private WifiDirectState(Context context) {
        // Without a context no receiver is registered and available stays false for good, since
        // the instance is still stored and never rebuilt.
        if (context == null) {
            LogUtils.logInfo(TAG, "no context, P2P state unknown");
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                update(intent);
            }
        };
        // Registered on the application context so the receiver is not tied to a shorter-lived
        // one.
        Intent sticky = context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
        if (sticky != null) {
            update(sticky);
        }
    }

    private void update(Intent intent) {
        // A missing extra counts as disabled, so only an explicit enabled state sets available to
        // true.
        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        available = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
        LogUtils.logInfo(TAG, "P2P available: " + available);
    }

    public static WifiDirectState getInstance() {
        if (instance == null) {
            synchronized (WifiDirectState.class) {
                if (instance == null) {
                    instance = new WifiDirectState(OneHopApplication.instance);
                }
            }
        }
        return instance;
    }
}
