/*
 * When the drag command service reports a ready channel, hands the same channel listener to both
 * the text and the file drag managers so both use it.
 */
package app.handoff.message2;

import app.metrics.ChannelDataListener;
import app.metrics.DragCmdService;
import dragdrop.transfer.DragFileManager;
import handoff.drag.DragTextManager;

public final class SessionInitCallback implements DragCmdService.ServiceListener {
    @Override
    public final void onChannelReady(ChannelDataListener channelDataListener) {
        DragTextManager.transferChannel = channelDataListener;
        DragFileManager.setChannel(channelDataListener);
    }
}
