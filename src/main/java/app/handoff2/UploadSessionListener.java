/*
 * Channel callback that hands one upload batch to the uploader once its session opens, and drops
 * the session on error or close. The batch, business type, manager and session are fixed at
 * construction. On open it cancels message 13 on the manager's handler. It then passes the files,
 * busiType and a Payload wrapping the channel to the HandoffFileUploader singleton.
 */
package app.handoff2;

import android.util.Log;

import app.callback.Payload;
import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff4.ChannelConfig;
import util.LogUtils;

public final class UploadSessionListener implements ChannelBase.ChannelCallback {
    private static final String LOG_TAG = "HandoffFileTransportNew";

    public final FileTransportManager manager;
    public final ChannelConfig session;
    public final FileInput[] files;
    public final int busiType;

    public UploadSessionListener(final FileTransportManager manager, ChannelConfig session, FileInput[] uploadInputs,
        int busiType) {
        this.manager = manager;
        this.session = session;
        this.files = uploadInputs;
        this.busiType = busiType;
    }

    @Override
    public void onChannelOpened(final Channel channel) {
        SinkLogHelper.appendAndLog(new StringBuilder("onSessionOpenSuccess. sessname"), session.hotspotAddress, LOG_TAG);
        manager.handler.removeMessages(13);
        HandoffFileUploader.getInstance().handleUploadRequest(files, busiType, new Payload(channel));
    }

    @Override
    public void onStatus(int error) {
        Log.e(LOG_TAG, new StringBuilder("onSessionOpenSuccess. sessname")
            .append(session.hotspotAddress).toString());
        // Error, passive close and active close all take the same path: the manager removes the
        // channel stored under this session's hotspot address.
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
