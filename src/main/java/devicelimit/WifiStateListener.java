/*
 * Turns bulk-data state changes on the Wi-Fi P2P path, installed by prepareDataChannel, into
 * data-channel codes with local and remote IPs. These are reported to the manager's callback as
 * PcLogic.ConnectionListener.
 */
package devicelimit;

import android.os.Bundle;
import android.util.Log;

import app.onehop.handoff.StateCallback;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import handoff5.PcLogic;

public final class WifiStateListener implements StateCallback {
    private static final String TAG = "Handoff-ConnectionManager";

    public final ConnectionManager manager;
    public final int channelId;

    public WifiStateListener(ConnectionManager manager, int channelId) {
        this.manager = manager;
        this.channelId = channelId;
    }

    @Override
    public final void onStateChanged(OnehopChannelType chType, OnehopConnectState connState, Bundle params) {
        // Unlike the USB listener, the channel type is not checked, so a change on any type is
        // reported through this mapping.
        Log.i(TAG, "on wifi connection state changed, channelId " + channelId + ", state " + connState);
        String localIp = "";
        String remoteIp = "";
        int code = -1;
        // Connected maps to 0 with the local and the remote IP. Disconnected maps to -1, except
        // reason 3 gives -2 and reason -9 gives -4. Other states report -1 with empty IPs.
        switch (connState) {
            case CONNECT_STATE_CONNECTED:
            {
                code = 0;
                // Either IP is null when its key is missing from the bundle, and that null is
                // passed on as is.
                localIp = params.getString("localIp");
                remoteIp = params.getString("remoteIp");
                break;
            }
            case CONNECT_STATE_DISCONNECTED:
            {
                code = -1;
                // A missing reason reads as 0, which keeps the code at -1.
                int reason = params.getInt("disConnReason");
                if (reason == 3) {
                    code = -2;
                } else if (reason == -9) {
                    code = -4;
                }
                break;
            }
            default:
                break;
        }
        // 通过 PcLogic 的消息队列上报连接状态
        ((PcLogic.ConnectionListener) manager.callback).notifyDataChannelState(this.channelId, code, localIp, remoteIp);
    }
}
