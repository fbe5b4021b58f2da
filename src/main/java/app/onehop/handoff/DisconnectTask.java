package app.onehop.handoff;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;

/**
 * Handles a command channel error on the thread it is posted to: the adapter treats the channel
 * as disconnected with the reported reason. kind is the caller's task code, kept for the log.
 */
public final class DisconnectTask implements Runnable {
    public final HandoffChannelAdapter adapter;
    public final int reason;
    public final OnehopChannelType channelType;
    public final int kind;

    public DisconnectTask(HandoffChannelAdapter adapter, int reason, OnehopChannelType channelType, int kind) {
        this.adapter = adapter;
        this.reason = reason;
        this.channelType = channelType;
        this.kind = kind;
    }

    @Override
    public final void run() {
        adapter.handleCmdChannelDisconnected(channelType, reason);
    }
}
