/*
 * Relays adapter events for one channel id. Connect results go through
 * ConnectionManager.notifyChannelConnectResult. State changes become notifyEvent 0 or -1 for every
 * channel type, with the reason dropped. Command data the adapter did not handle is forwarded
 * through notifySvcId.
 */
package devicelimit;

import android.util.Log;

import app.onehop.handoff.HandoffChannelAdapter;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import handoff5.PcLogic;
import util.HexUtils;

public final class UsbChannelListener implements HandoffChannelAdapter.ChannelCallback {
    private static final String TAG = "Handoff-ConnectionManager";

    public final ConnectionManager manager;
    public final int channelId;

    public UsbChannelListener(ConnectionManager manager, int channelId) {
        this.manager = manager;
        this.channelId = channelId;
    }

    @Override
    public final void onConnectResult(OnehopChannelType chType, OnehopConnectState connState, int reason) {
        ConnectionManager.notifyChannelConnectResult(manager, channelId, chType, connState, reason);
    }

    @Override
    public final void onConnectStateChanged(OnehopChannelType chType, OnehopConnectState connState, int reason) {
        // The channel type is not checked, so a BR state change on this listener is also reported
        // as a USB-style notifyEvent; connecting and other states are ignored.
        switch (connState) {
            case CONNECT_STATE_DISCONNECTED:
                ((PcLogic.ConnectionListener) manager.callback).notifyEvent(this.channelId, -1);
                break;
            case CONNECT_STATE_CONNECTED:
                ((PcLogic.ConnectionListener) manager.callback).notifyEvent(this.channelId, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        Log.i(TAG, "connectUsbChannel onCmdPacketNotHandled svcId:" + HexUtils.bytesToHexAll(data));
        if (manager.callback != null) {
            ((PcLogic.ConnectionListener) manager.callback).notifySvcId(channelId, data);
        }
    }
}
