/*
 * Callback that reports a channel's new connection state together with a Bundle of extra data.
 */
package app.onehop.handoff;

import android.os.Bundle;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;

public interface StateCallback {
    void onStateChanged(OnehopChannelType oneHopChType, OnehopConnectState curState, Bundle extraData);
}
