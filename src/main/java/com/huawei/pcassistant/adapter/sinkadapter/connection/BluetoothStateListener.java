/*
 * Forwards each Bluetooth state change to the sink connection handler as message 9, with the state
 * in arg1 and the address as the message object, so the change is handled on that handler's
 * thread. With no handler the change is only logged and then lost.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import handoff7.SysStateManager;
import util.LogUtils;

public final class BluetoothStateListener implements SysStateManager.BluetoothStateCallback {
    public static final BluetoothStateListener INSTANCE = new BluetoothStateListener();

    @Override
    public final void onBluetoothStateChanged(int status, String address) {
        LogUtils.logInfo("handoff Sink BtConnMgr", "onBluetoothStateChange: state " + status);
        Handler handler = HandoffSinkConnManager.getConnHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(9, status, 0, address));
        } else {
            Log.e("handoff Sink BtConnMgr", "onBluetoothStateChange: null handler");
        }
    }
}
