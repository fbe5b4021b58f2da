/*
 * Receives adapter events for one channel id and reports state changes by channel type. BR and
 * soft bus use notifyStatus with the reason, while every other type uses notifyEvent without it.
 * Connect results are dropped. Command data the adapter did not handle is forwarded through
 * notifySvcId.
 */
package devicelimit;

import android.util.Log;

import app.onehop.handoff.HandoffChannelAdapter;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import handoff5.PcLogic;
import util.HexUtils;

public final class TypedChannelListener implements HandoffChannelAdapter.ChannelCallback {
    private static final String TAG = "Handoff-ConnectionManager";

    public final ConnectionManager manager;
    public final int channelId;

    public TypedChannelListener(ConnectionManager manager, int channelId) {
        this.manager = manager;
        this.channelId = channelId;
    }

    @Override
    public final void onConnectResult(OnehopChannelType chType, OnehopConnectState connState, int reason) {
    }

    @Override
    public final void onConnectStateChanged(OnehopChannelType chType, OnehopConnectState connState, int reason) {
        switch (connState) {
            case CONNECT_STATE_DISCONNECTED:
                if (chType == OnehopChannelType.CHANNEL_TYPE_BR || chType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
                    ((PcLogic.ConnectionListener) manager.callback).notifyStatus(this.channelId, -1, reason);
                } else {
                    ((PcLogic.ConnectionListener) manager.callback).notifyEvent(this.channelId, -1);
                }
                break;
            case CONNECT_STATE_CONNECTED:
                if (chType == OnehopChannelType.CHANNEL_TYPE_BR || chType == OnehopChannelType.CHANNEL_TYPE_SOFT_BUS) {
                    ((PcLogic.ConnectionListener) manager.callback).notifyStatus(this.channelId, 0, reason);
                } else {
                    ((PcLogic.ConnectionListener) manager.callback).notifyEvent(this.channelId, 0);
                }
                break;
            // Connecting, and any other state, falls here and is reported as notifyStatus -1 with
            // the reason, whatever the channel type; for example, BR connecting gives
            // notifyStatus(id, -1, reason).
            default:
                Log.e(TAG, "illegal state in onCmdChannelConnectionUpdate");
                ((PcLogic.ConnectionListener) manager.callback).notifyStatus(this.channelId, -1, reason);
                break;
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        Log.i(TAG, "getChannel onCmdPacketNotHandled svcId:" + HexUtils.bytesToHexAll(data));
        if (manager.callback != null) {
            ((PcLogic.ConnectionListener) manager.callback).notifySvcId(channelId, data);
        }
    }
}
