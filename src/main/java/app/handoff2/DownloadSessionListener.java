/*
 * Channel callback that starts a queued download once its session opens, and drops the session on
 * error or close. On open it cancels message 13 on the manager's handler and looks at the head of
 * FileTransportManager.downloadQueue. If that batch holds at least one FileInput, it passes the
 * batch and a Payload wrapping the channel to the FileDownloader singleton, then marks the manager
 * as downloading. The other three callbacks each remove this session's channel from the manager by
 * hotspot address.
 */
package app.handoff2;

import android.util.Log;

import app.callback.Payload;
import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff4.ChannelConfig;
import util.LogUtils;

import java.util.ArrayDeque;

public final class DownloadSessionListener implements ChannelBase.ChannelCallback {
    private static final String LOG_TAG = "HandoffFileTransportNew";

    public final FileTransportManager manager;
    public final ChannelConfig session;

    public DownloadSessionListener(final FileTransportManager manager, ChannelConfig session) {
        this.manager = manager;
        this.session = session;
    }

    @Override
    public void onChannelOpened(final Channel channel) {
        SinkLogHelper.appendAndLog(new StringBuilder("onSessionOpenSuccess, sessionname:"), session.hotspotAddress, LOG_TAG);
        manager.handler.removeMessages(13);
        LogUtils.logInfo(LOG_TAG, "handleFileDownloadRequest enter by syratec. ");
        ArrayDeque<?> downloadQueue = FileTransportManager.downloadQueue;
        if (!downloadQueue.isEmpty()) {
            // peek leaves the batch at the head of the queue. An empty queue only logs, and a null
            // or zero-length batch does nothing.
            FileInput[] downloadInputs = (FileInput[]) downloadQueue.peek();
            if (downloadInputs != null && downloadInputs.length > 0) {
                LogUtils.logInfo(LOG_TAG,
                    "handleFileDownloadRequest:  sending downloadInputs to DownloadManager. curr downloadQueSize: "
                        + downloadQueue.size());
                LogUtils.logInfo(LOG_TAG, "handleFileDownloadRequest by Syratec. ");
                FileDownloader.getInstance().handleDownloadRequest(downloadInputs, new Payload(channel));
                // Set only after the batch has been handed over, so a skipped batch leaves the
                // flag as it was.
                manager.isRealDownloading = true;
            }
        } else {
            Log.w(LOG_TAG, "handleFileDownloadRequest: empty queue ");
        }
    }

    @Override
    public void onStatus(int error) {
        Log.e(LOG_TAG, new StringBuilder("onSessionOpenSuccess. sessname")
            .append(session.hotspotAddress).toString());
        FileTransportManager.removeSessionChannel(manager, session.hotspotAddress);
    }

    @Override
    public void onClosed() {
        LogUtils.logInfo(LOG_TAG, "onSessionPassiveClosed.");
        FileTransportManager.removeSessionChannel(manager, session.hotspotAddress);
    }

    @Override
    public void onReady() {
        LogUtils.logInfo(LOG_TAG, "onSessionActiveClosed.");
        FileTransportManager.removeSessionChannel(manager, session.hotspotAddress);
    }
}
