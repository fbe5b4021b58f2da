/*
 * Forwards system Wi-Fi events to a connection manager and its Wi-Fi accepter, tagging each
 * callback with the connection's Wi-Fi trace id while it runs.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import com.huawei.android.app.HiTrace;

import app.handoff.dfx.HandoffBdReport;
import handoff10.HandoffWifiAccepter;
import handoff7.SysStateManager;
import util.LogUtils;

public final class WifiStateListener implements SysStateManager.WifiEventCallback {
    public final HandoffConnMgr owner;
    public final HandoffWifiAccepter accepter;

    @Override // handoff7.SysStateManager.WifiEventCallback
    public final void onWifiState(int state) {
        // The trace id is set first and cleared last, so only work inside this callback carries
        // it. The state travels as arg1 of message 28, with the accepter as the message object.
        HiTrace.setId(HandoffBdReport.getConnectionEntry().wifiTraceId);
        LogUtils.checkModuleLoggable("HandoffConnMgr");
        Handler handler = this.owner.mConnHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(28, state, 0, this.accepter));
        } else {
            Log.e("HandoffConnMgr", "onWifiStateChange: null mConnHandler");
        }
        HiTrace.clearId();
    }

    @Override // handoff7.SysStateManager.WifiEventCallback
    public final void onInterfaceCreated(String strInterface) {
        HiTrace.setId(HandoffBdReport.getConnectionEntry().wifiTraceId);
        HandoffWifiAccepter handoffWifiAccepter = this.accepter;
        // A created interface name goes directly to the accepter instead of through the handler,
        // so it is handled on the calling thread.
        if (handoffWifiAccepter != null) {
            handoffWifiAccepter.onGcInterfaceCreated(strInterface);
        } else {
            Log.e("HandoffConnMgr", "onGCInterfaceCreated: null accepter");
        }
        HiTrace.clearId();
    }

    public WifiStateListener(HandoffConnMgr handoffConnMgr, HandoffWifiAccepter handoffWifiAccepter) {
        this.owner = handoffConnMgr;
        this.accepter = handoffWifiAccepter;
    }
}
