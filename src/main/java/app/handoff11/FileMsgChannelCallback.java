/*
 * When the drag command channel becomes ready, the same ChannelDataListener is handed to both
 * DragTextManager and DragFileManager. Text drags and file drags then share one channel, and each
 * later callback replaces it in both places.
 */
package app.handoff11;

import handoff.drag.DragTextManager;

import app.metrics.ChannelDataListener;
import app.metrics.DragCmdService;

import dragdrop.transfer.DragFileManager;

import util.LogUtils;

/**
 * 拖拽命令通道监听
 *
 */
public final class FileMsgChannelCallback implements DragCmdService.ServiceListener {

    @Override
    public void onChannelReady(ChannelDataListener dragChannel) {
        LogUtils.logInfo(
                "HANDoff-SourceShareScreenMgr", "onFileMsgChannelCallback.");
        DragTextManager.transferChannel = dragChannel;
        DragFileManager.setChannel(dragChannel);
    }
}
