package handoff.sink.screen;

import app.handoff.channel.ModelChannel;
import app.handoff.channel.HandoffChannel;
import app.handoff12.HandoffConnMgr;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff4.BulkChannelUtils;
import util.LogUtils;

/**
 * Bulk socket callback that keeps at most one bulk share-screen server on the manager.
 */
public final class BulkServerCallback implements BulkChannelUtils.ChannelListener {
    public final ShareScreenManager shareManager;

    public BulkServerCallback(ShareScreenManager paramShareScreenManager) {
        shareManager = paramShareScreenManager;
    }

    @Override
    public void onChannelReady(HandoffChannel bulkChannel) {
        // A new bulk channel replaces any running bulk server, which is stopped first.
        if (shareManager.bulkServer != null) {
            LogUtils.logInfo(ShareScreenManager.TAG, "mBulkSinkShareScreenServer is already exist. close it");
            shareManager.closeBulkServer();
        }
        // The bulk channel carries the same share-screen messages as the command channel, so it
        // gets its own share-screen server over the same registry and frame.
        ModelChannel listener = HandoffConnMgr.buildChannelTransport(bulkChannel, HandoffCreatorRegistry.INSTANCE,
                HicomApi.getRegisterFrame());
        shareManager.bulkServer = new ShareScreenServer(listener);
        shareManager.bulkServer.start();
    }

    @Override
    public void onChannelFailed() {
        // Failure and disconnect both release the bulk server and the listening socket. Both close
        // calls are null-safe, so either order of events is fine.
        shareManager.closeBulkServer();
        shareManager.closeBulkSocket();
    }

    @Override
    public void onChannelDisconnected() {
        shareManager.closeBulkServer();
        shareManager.closeBulkSocket();
    }

}
