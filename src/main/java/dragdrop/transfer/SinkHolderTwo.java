/*
 * Same effect as SinkHolderOne: whichever callback fires last sets
 * DragFileManager.sessionTransfer.
 */
package dragdrop.transfer;

import app.handoff16.ChannelHolder;

// 通道就绪后保存到 DragFileManager
public final class SinkHolderTwo implements ChannelHolder.Callback{
    @Override
    public final void onReady(ChannelHolder channelHolder) {
        DragFileManager.sessionTransfer = channelHolder;
    }
}
