/*
 * Relays USB P2P state changes into the handler of the USB connection manager, taken from its
 * singleton holder when the callback is built.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import com.huawei.android.net.IUsbP2pCallback;

import app.handoff2.TextHelper;

public final class UsbP2pStateCallback implements IUsbP2pCallback {
    public final UsbConnectionManager owner = UsbConnectionManager.InstanceHolder.INSTANCE;

    public final void onStateChange(int state) {
        TextHelper.logDebugStringInt("requestUsbP2p onStateChange state: ", state, "Handoff-UsbConnectionManager");
        // States 1 and 2 post message 3; every state, these included, then removes any pending
        // message 2.
        if (state == 1 || state == 2) {
            this.owner.handler.sendEmptyMessage(3);
        }
        this.owner.handler.removeMessages(2);
    }
}
