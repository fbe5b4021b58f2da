/*
 * Overwrites DragFileManager.sessionTransfer with each channel reported ready, so the latest
 * callback wins.
 */
package dragdrop.transfer;

import app.handoff16.ChannelHolder;

// 通道就绪后保存到 DragFileManager
public final class SinkHolderOne  implements ChannelHolder.Callback{
    @Override
    public final void onReady(ChannelHolder channelHolder) {
        DragFileManager.sessionTransfer = channelHolder;

    }
}
