/*
 * When a drag client's message channel is ready, refreshes the drag-file cache directory and then
 * hands the channel to the DragDropService singleton to set up cast mode. ShareScreenServer gives
 * each drag client it starts a new instance.
 */
package handoff.sink.screen;

import app.metrics.ChannelDataListener;
import app.metrics.DragCmdService;
import dragdrop.transfer.DragFileManager;
import handoff.dragdrop.DragDropService;
import util.LogUtils;

public final class FileMsgChannelCallback
        implements DragCmdService.ServiceListener {
    public FileMsgChannelCallback() {
    }

    @Override
    public void onChannelReady(ChannelDataListener messageChannel) {
        LogUtils.logInfo(ShareScreenServer.TAG, "onFileMsgChannelCallback.");
        DragFileManager.updateCacheDir();
        DragDropService.Holder.instance.initForCastMode(messageChannel);
    }

}
