/*
 * Forwards each command message to DragDropService as its id narrowed to a short, with a copy of
 * its payload or an empty array when the payload is null.
 */
package handoff.dragdrop;

import app.handoff.message.IntAndBytesMessage;
import app.metrics.ChannelMessageListener;

/**
 * 拖拽命令通道消息监听器
 */
public final class DragCmdMessageListener implements ChannelMessageListener {
    @Override
    public final void handle(final IntAndBytesMessage msg) {
        short cmd = (short) msg.id;
        byte[] payload = msg.payload;
        byte[] bytes = (payload != null ? payload.clone() : new byte[0]);
        DragDropService.Holder.instance.handleReceivedMessage(cmd, bytes);
    }
}
