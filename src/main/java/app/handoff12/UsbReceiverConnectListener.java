/*
 * Receives control channels from USB connection acceptance and routes them to the owner's
 * connection handler according to the channel's business type.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import app.ble.MessageListener;
import app.handoff2.TextHelper;
import handoff10.UsbChannel;
import stream.ControlChannel;
import util.LogUtils;

public final class UsbReceiverConnectListener implements MessageListener {
    public final HandoffConnMgr owner;

    @Override // app.ble.MessageListener
    public final void onMessage(ControlChannel channel) {
        UsbChannel usbChannel;
        // Channels that are not USB channels are ignored entirely and are not even logged.
        if (channel instanceof UsbChannel) {
            usbChannel = (UsbChannel) channel;
        } else {
            usbChannel = null;
        }
        if (usbChannel != null) {
            Log.w("HandoffConnMgr", TextHelper.startBuilder("onReceiverConnected usb connect success mUsbAccepter.getBusiType:").append(usbChannel.busiType)
                    .toString());
            int busiType = usbChannel.busiType;
            // Type 1 removes any queued message 71 before posting message 67 with the channel,
            // then sets the accepter mode to 2. Type 2 stores the channel as the owner's USB
            // channel before posting message 70. Other types only log.
            if (busiType == 1) {
                this.owner.mConnHandler.removeMessages(71);
                Handler handler = this.owner.mConnHandler;
                handler.sendMessage(handler.obtainMessage(67, 0, 0, channel));
                this.owner.mUsbAccepter.mode = 2;
            } else if (busiType == 2) {
                HandoffConnMgr handoffConnMgr = this.owner;
                handoffConnMgr.mUsbChannel = channel;
                Handler handler = handoffConnMgr.mConnHandler;
                handler.sendMessage(handler.obtainMessage(70, 0, 0, channel));
            } else {
                LogUtils.logInfo("HandoffConnMgr", "onReceiverConnected usb connect success ");
            }
        }
    }

    public UsbReceiverConnectListener(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
    }
}
