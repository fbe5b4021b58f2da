package handoff.sink.screen;

import app.handoff.bulk.HandoffChannelListener;
import app.handoff.channel.HandoffChannel;
import app.handoff14.BulkSinkShareScreenServer;
import handoff4.BulkChannelUtils;
import handoff4.PadCommonUtils;
import util.LogUtils;

/**
 * Bulk socket callback that keeps at most one BulkSinkShareScreenServer on the manager.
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
        HandoffChannelListener listener = PadCommonUtils.wrapChannel(bulkChannel);
        shareManager.bulkServer = new BulkSinkShareScreenServer(listener);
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
