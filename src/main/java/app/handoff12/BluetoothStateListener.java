/*
 * Forwards Bluetooth state changes from SysStateManager to the owning HandoffConnMgr's connection
 * handler as message 17. The state goes in arg1 and the source string as the message object, so
 * the change is handled on that handler's thread.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import handoff7.SysStateManager;
import util.LogUtils;

public final class BluetoothStateListener implements SysStateManager.BluetoothStateCallback {
    public final HandoffConnMgr owner;

    @Override // handoff7.SysStateManager.BluetoothStateCallback
    public final void onBluetoothStateChanged(int paramInt, String from) {
        HandoffConnMgr handoffConnMgr = this.owner;
        LogUtils.logInfo("HandoffConnMgr", "onBluetoothStateChange: state " + paramInt);
        Handler handler = handoffConnMgr.mConnHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(17, paramInt, 0, from));
        } else {
            // With no handler the state change is dropped after logging; nothing retries or queues
            // it.
            Log.e("HandoffConnMgr", "onBluetoothStateChange: null mConnHandler");
        }
    }

    public BluetoothStateListener(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
    }
}
