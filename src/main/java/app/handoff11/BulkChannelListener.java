/*
 * Connects bulk-channel events to SourceShareScreenManager. When a channel is ready, the listener
 * wraps it in a ModelChannel transport and starts a new ShareScreenMessageHandler as
 * manager.bulkServer. On failure or disconnect it closes that server. Any existing server is
 * closed before a new one is stored, so the manager holds at most one bulk server at a time.
 */
package app.handoff11;

import handoff4.BulkChannelUtils;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import app.handoff12.HandoffConnMgr;

import handoff11.HicomApi;

import handoff2.HandoffCreatorRegistry;

import util.LogUtils;

/**
 * 批量传输通道监听适配类
 *
 */
public final class BulkChannelListener implements BulkChannelUtils.ChannelListener {

    /**
     * {@link BulkChannelUtils.ChannelListener} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     * @param manager {@link SourceShareScreenManager}
     */
    public BulkChannelListener(SourceShareScreenManager manager) {
        this.manager = manager;
    }

    @Override
    public void onChannelReady(final HandoffChannel chan) {
        // Closing first means a second ready callback does not leave the previous server running
        // next to the new one.
        if (manager.bulkServer != null) {
            LogUtils.logInfo(
                    "HANDoff-SourceShareScreenMgr",
                    "mBulkSourceShareScreenServer is already exist. close it");
            manager.closeBulkServer();
        }

        // The transport is built from the raw channel, the shared creator registry and the
        // registered frame from HicomApi.
        ModelChannel channel =
                HandoffConnMgr.buildChannelTransport(
                        chan, HandoffCreatorRegistry.INSTANCE, HicomApi.getRegisterFrame());
        manager.bulkServer = new ShareScreenMessageHandler(channel);
        manager.bulkServer.start();
    }

    @Override
    public void onChannelFailed() {
        // Failure and disconnect both go through the same closeBulkServer call.
        manager.closeBulkServer();
    }

    @Override
    public void onChannelDisconnected() {
        manager.closeBulkServer();
    }
}
