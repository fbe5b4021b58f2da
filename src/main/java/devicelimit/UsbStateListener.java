/*
 * Turns bulk-data state changes on a USB command channel into data-channel codes for the callback:
 * connected gives 0 with the local IP, disconnected gives -2 for reason 3 and -1 otherwise, and
 * any other state gives -1. Wi-Fi P2P changes are dropped, and the remote IP is always empty.
 */
package devicelimit;

import android.os.Bundle;
import android.util.Log;

import app.onehop.handoff.StateCallback;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import handoff5.PcLogic;

public final class UsbStateListener implements StateCallback {
    private static final String TAG = "Handoff-ConnectionManager";

    public final ConnectionManager manager;
    public final int channelId;

    public UsbStateListener(ConnectionManager manager, int channelId) {
        this.manager = manager;
        this.channelId = channelId;
    }

    @Override
    public final void onStateChanged(OnehopChannelType chType, OnehopConnectState connState, Bundle params) {
        // Wi-Fi P2P events that arrive while this USB listener is installed are not reported.
        if (chType == OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL) {
            Log.w(TAG, "ignore wifi state change when usb is connected");
            return;
        }
        Log.i(TAG, "on usb connection state changed, channelId " + channelId + ", state " + connState);
        String localIp = "";
        // States that are neither connected nor disconnected keep this -1 and the empty IP.
        int code = -1;
        switch (connState) {
            case CONNECT_STATE_CONNECTED:
            {
                code = 0;
                // Bundle.getString returns null when the key is absent, so a null local IP can be
                // reported.
                localIp = params.getString("localIp");
                break;
            }
            case CONNECT_STATE_DISCONNECTED:
            {
                // Bundle.getInt returns 0 for a missing key, which leaves the code at -1.
                int reason = params.getInt("disConnReason");
                if (reason == 3) {
                    code = -2;
                }
                break;
            }
            default:
                break;
        }
        // 通过 PcLogic 的消息队列上报连接状态
        ((PcLogic.ConnectionListener) manager.callback).notifyDataChannelState(this.channelId, code, localIp, "");
    }
}
