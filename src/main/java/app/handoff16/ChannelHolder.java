/*
 * Holds one mutable Channel reference and declares a callback interface whose single method
 * receives the holder.
 */
package app.handoff16;

import channel.Channel;

public final class ChannelHolder {
    public Channel channel;

    public interface Callback {
        void onReady(ChannelHolder holder);
    }

    public ChannelHolder(Channel ch) { this.channel = ch; }

}
