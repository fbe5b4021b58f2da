/*
 * Callback for transport channels: one method reports a state change with device, channel and
 * reason, the other reports a channel error code.
 */
package app.onehop.handoff;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;

import stream.ControlChannel;

public interface ConnectCallback {
    void onChannelConnectState(OnehopChannelType oneHopChType, String remoteDevId,
                               ControlChannel channel, OnehopConnectState curState, int reason);

    void onChannelError(OnehopChannelType oneHopChannelType, int errorCode);
}
