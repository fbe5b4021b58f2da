/*
 * Turns any control-channel event on a Wi-Fi bulk channel into a disconnect notice for the bulk
 * listener, whichever side built the channel.
 */
package handoff4;

import handoff10.WifiChannel;
import stream.ControlChannel;
import util.LogUtils;

public final class DisconnectCallback implements ControlChannel.Listener {

    /** 0 when created by the acceptor, 1 when created by the connector. */
    public final int origin;

    public final BulkChannelUtils.ChannelListener listener;

    public final WifiChannel channel;

    public DisconnectCallback(BulkChannelUtils.ChannelListener listener,
            WifiChannel channel, int origin) {
        this.origin = origin;
        this.listener = listener;
        this.channel = channel;
    }

    @Override
    public void onEvent(ControlChannel channel) {
        // Both origins log and call onChannelDisconnected in the same way, so origin does not
        // change the outcome. The channel argument of the event is ignored.
        switch (origin) {
            case 0: {
                LogUtils.logInfo("Handoff- BulkChannelUtils", "bulk channel disconnected");
                listener.onChannelDisconnected();
                return;
            }
            default: {
                LogUtils.logInfo("Handoff- BulkChannelUtils", "bulk channel disconnected");
                listener.onChannelDisconnected();
                return;
            }
        }
    }
}
