/*
 * Receives the result of the USB bulk-command connection for the sink manager. When a channel is
 * ready, it is wrapped in a paused HandoffChannel, published to the PC-pad manager and its
 * listeners, and then started, all under the manager's lock. Errors are ignored.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import handoff10.UsbChannel;
import util.LogUtils;

public final class UsbBulkCmdListener implements UsbConnectionManager.UsbConnectCallback {
    public final HandoffSinkConnManager manager;

    /**
     * Errors are not handled, and usbConnected keeps its value.
     */
    @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.UsbConnectionManager.UsbConnectCallback
    public final void onError(int errorCode) {
    }

    public UsbBulkCmdListener(HandoffSinkConnManager handoffSinkConnManager) {
        this.manager = handoffSinkConnManager;
    }

    @Override // com.huawei.pcassistant.adapter.sinkadapter.connection.UsbConnectionManager.UsbConnectCallback
    public final void onChannelReady(UsbChannel usbChannel) {
        LogUtils.logInfo("handoff Sink BtConnMgr", "mUsbBulkCmdConnectionManager onUsbConnected channel.");
        HandoffSinkConnManager handoffSinkConnManager = this.manager;
        // Holding the manager's monitor keeps this setup from interleaving with other code
        // synchronized on the same manager.
        synchronized (handoffSinkConnManager) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "buildUsbBulkCmdChannel...");
            if (usbChannel == null) {
                Log.e("handoff Sink BtConnMgr", "buildUsbBulkCmdChannel channel is null!");
            } else {
                // The event listener of kind 4 is attached before the channel starts, so it is in
                // place for the channel's first events.
                usbChannel.addListener(new SinkConnectionEventListener(handoffSinkConnManager, 4));
                HandoffChannel handoffChannel = new HandoffChannel(usbChannel);
                // The wrapper is paused before listeners are told of it and before the raw channel
                // starts.
                handoffChannel.setPaused(true);
                PcPadConnManager.getInstance().mBulkChannel = handoffChannel;
                PcPadConnManager.getInstance().notifyListeners(handoffChannel);
                usbChannel.start();
            }
        }
        // Set outside the lock, and set even when the channel was null.
        this.manager.usbConnected = true;
    }
}
