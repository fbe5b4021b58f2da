/*
 * Passes every control channel this listener receives to the handoff connection manager, as the
 * command channel of a newly connected device with the BR channel type.
 */
package com.huawei.pcassistant.adapter.connection;

import app.ble.MessageListener;
import app.handoff12.HandoffConnMgr;
import stream.ControlChannel;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;

public final class BrChannelListener implements MessageListener {
    @Override
    public final void onMessage(ControlChannel channel) {
        HandoffConnMgr.getInstance().onNewDeviceCmdChannelConnected(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR, channel);
    }
}
