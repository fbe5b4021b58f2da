/*
 * Watches the tether state broadcast and logs whether any tethered interface name contains
 * "rndis". The receiver keeps no state and calls nothing else; the static fields hold the receiver
 * and its flags for whoever registers it.
 */
package handoff7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import util.LogUtils;

public final class UsbTetherMonitor {

    /**
     * Static, so one receiver reference is shared by all users of the class.
     */
    public static UsbTetherReceiver stateReceiver;

    public static boolean enabled = true;

    /** Set once the service has registered stateReceiver, so only a registered receiver is removed. */
    public static boolean registered = false;

    public static final class UsbTetherReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtils.logInfo("Handoff-UsbStateReceiver", "onReceive intent is null !");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                LogUtils.logInfo("Handoff-UsbStateReceiver", "onReceive action is null !");
                return;
            }

            LogUtils.checkModuleLoggable("Handoff-UsbStateReceiver");

            if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
                try {
                    ArrayList<String> availableArray = intent.
                            getStringArrayListExtra("tetherArray");
                    // A missing tetherArray extra is logged instead; the loop stops at the first
                    // matching name, so at most one match is logged per broadcast.
                    if (availableArray != null) {
                        for (String device : availableArray) {
                            if (device.contains("rndis")) {
                                LogUtils.logInfo("Handoff-UsbStateReceiver", "onReceive RNDIS_OPEN");
                                break;
                            }
                        }
                    } else {
                        LogUtils.logInfo("Handoff-UsbStateReceiver",
                                "onReceive availableArray is null");
                    }
                } catch (IndexOutOfBoundsException exception) {
                    LogUtils.logInfo("Handoff-UsbStateReceiver", "onReceive IndexOutOfBoundsException");
                }
                // Logged after every tether broadcast, whether or not a match was found.
                LogUtils.logInfo("Handoff-UsbStateReceiver", "onReceive sUsbStateCallBack is null");
            }
        }
    }
}
