/*
 * Receives adapter events for one manager and channel id and relays them to the manager's
 * callback. Connect results go through ConnectionManager.notifyChannelConnectResult. State changes
 * become notifyStatus 0 or -1 whatever the channel type, and connecting is ignored. Command data
 * the adapter did not handle is passed on as service id bytes through notifySvcId.
 */
package devicelimit;

import android.util.Log;

import app.onehop.handoff.HandoffChannelAdapter;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import handoff5.PcLogic;
import util.HexUtils;

public final class ForwardingChannelListener implements HandoffChannelAdapter.ChannelCallback {
    private static final String TAG = "Handoff-ConnectionManager";

    public final ConnectionManager manager;
    public final int channelId;

    public ForwardingChannelListener(ConnectionManager manager, int channelId) {
        this.manager = manager;
        this.channelId = channelId;
    }

    @Override
    public final void onConnectResult(OnehopChannelType chType, OnehopConnectState connState, int reason) {
        ConnectionManager.notifyChannelConnectResult(manager, channelId, chType, connState, reason);
    }

    @Override
    public final void onConnectStateChanged(OnehopChannelType chType, OnehopConnectState connState, int reason) {
        // The channel type is ignored here, unlike in connect results, so a USB disconnect arrives
        // as notifyStatus(-1, reason) instead of notifyEvent.
        switch (connState) {
            case CONNECT_STATE_DISCONNECTED:
                ((PcLogic.ConnectionListener) manager.callback).notifyStatus(this.channelId, -1, reason);
                break;
            case CONNECT_STATE_CONNECTED:
                ((PcLogic.ConnectionListener) manager.callback).notifyStatus(this.channelId, 0, reason);
                break;
            case CONNECT_STATE_CONNECTING:
            default:
                break;
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        Log.i(TAG, "getChannel onCmdPacketNotHandled svcId:" + HexUtils.bytesToHexAll(data));
        // Only this path checks the callback for null; both state paths cast it directly.
        if (manager.callback != null) {
            ((PcLogic.ConnectionListener) manager.callback).notifySvcId(channelId, data);
        }
    }
}
