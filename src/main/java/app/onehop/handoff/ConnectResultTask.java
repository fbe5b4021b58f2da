/*
 * Holds one connection-state report for a HandoffChannelAdapter and dispatches it by state when
 * run. CONNECTED with a channel goes to handleCmdChConnected. CONNECTED without a channel, and
 * DISCONNECTED, go to handleCmdChannelConnectFail. CONNECTING is forwarded through
 * notifyConnectResult, and any other state is only logged.
 */
package app.onehop.handoff;

import android.util.Log;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;

import stream.ControlChannel;

import util.LogUtils;

public final class ConnectResultTask implements Runnable {
    public final HandoffChannelAdapter owner;
    public final OnehopChannelType channelType;
    public final ControlChannel dataChannel;
    public final OnehopConnectState connState;
    public final int reason;

    @Override
    public final void run() {
        OnehopChannelType ohChType = this.channelType;
        ControlChannel channel = this.dataChannel;
        OnehopConnectState curState = this.connState;
        int errorReason = this.reason;
        HandoffChannelAdapter adapter = this.owner;
        String tag = adapter.logTag;
        LogUtils.checkModuleLoggable(tag);
        if (curState == OnehopConnectState.CONNECT_STATE_CONNECTED) {
            // A CONNECTED report without a channel is treated as a failure with -10, the
            // parameter-error code ChannelManager also uses.
            if (channel == null) {
                adapter.handleCmdChannelConnectFail(ohChType, -10);
                Log.w(tag, "handleInternalDataChannelConnectResult: dataChannel is null");
                return;
            }
            adapter.handleCmdChConnected(ohChType, channel, true);
        } else if (curState == OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            // errorReason reaches the adapter unchanged for disconnects and for connecting
            // notices.
            adapter.handleCmdChannelConnectFail(ohChType, errorReason);
        } else if (curState == OnehopConnectState.CONNECT_STATE_CONNECTING) {
            adapter.notifyConnectResult(ohChType, curState, errorReason);
        } else {
            Log.w(tag, "handleInternalDataChannelConnectResult: unknow connState " + curState);
        }
    }

    public ConnectResultTask(HandoffChannelAdapter connectCallback,
                             OnehopChannelType channelType, String logTag, ControlChannel dataChannel,
                             OnehopConnectState connectState, int resultReason) {
        // owner must be non-null, because run reads its logTag before checking the state.
        this.owner = connectCallback;
        this.channelType = channelType;
        this.dataChannel = dataChannel;
        this.connState = connectState;
        this.reason = resultReason;
    }
}
