/*
 * Forwards USB channels accepted by the accepters to the USB connection manager's handler. Kind 0
 * serves the bulk-command accepter and posts every UsbChannel as message 6. Any other kind serves
 * the main accepter and acts only on channel id 1: it cancels message 4, posts message 1 and
 * writes usb_window_cast_state as "true" to secure settings. Anything that is not a UsbChannel,
 * null included, is dropped.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.provider.Settings;

import app.ble.MessageListener;
import app.handoff2.TextHelper;
import handoff10.UsbChannel;
import stream.ControlChannel;
import util.LogUtils;

import java.util.Objects;

public final class UsbConnectCallback implements MessageListener {
    /**
     * 0 selects the bulk-command accepter branch; any other value selects the main accepter
     * branch.
     */
    public final int kind;
    public final UsbConnectionManager owner;

    @Override // app.ble.MessageListener
    public final void onMessage(ControlChannel controlChannel) {
        UsbChannel usbChannel = null;
        switch (this.kind) {
            case 0:
                UsbConnectionManager usbConnectionManager = this.owner;
                Objects.requireNonNull(usbConnectionManager);
                if (controlChannel instanceof UsbChannel) {
                    usbChannel = (UsbChannel) controlChannel;
                }
                if (usbChannel != null) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("onReceiverConnected usb connect success mUsbBulkCmdAccepter.getBusiType:"), usbChannel.channelId, "Handoff-UsbConnectionManager");
                    Handler handler = usbConnectionManager.handler;
                    // The channel goes as obj with both ints 0.
                    handler.sendMessage(handler.obtainMessage(6, 0, 0, controlChannel));
                    return;
                }
                return;
            default:
                UsbConnectionManager usbConnectionManager2 = this.owner;
                Objects.requireNonNull(usbConnectionManager2);
                if (controlChannel instanceof UsbChannel) {
                    usbChannel = (UsbChannel) controlChannel;
                }
                if (usbChannel != null) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("onReceiverConnected usb connect success mUsbAccepter.getBusiType:"), usbChannel.channelId, "Handoff-UsbConnectionManager");
                    // Only channel id 1 goes on; other ids are logged and dropped.
                    if (usbChannel.channelId == 1) {
                        // Removing message 4 first keeps it from firing after the connect has been
                        // posted.
                        usbConnectionManager2.handler.removeMessages(4);
                        Handler handler2 = usbConnectionManager2.handler;
                        handler2.sendMessage(handler2.obtainMessage(1, 0, 0, controlChannel));
                        // Written after the message is queued; writing secure settings needs the
                        // platform's permission for it.
                        Settings.Secure.putString(usbConnectionManager2.context.getContentResolver(), "usb_window_cast_state", "true");
                        return;
                    }
                    LogUtils.logInfo("Handoff-UsbConnectionManager", "onReceiverConnected usb connect success ");
                    return;
                }
                return;
        }
    }

    public UsbConnectCallback(UsbConnectionManager usbConnectionManager, int kind) {
        this.kind = kind;
        this.owner = usbConnectionManager;
    }
}
