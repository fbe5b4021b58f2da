/*
 * Keeps at most one HandoffChannel running for the command channel reported through
 * channelListener. Each state change stops the current channel and replaces it with a new one
 * wrapping the given session. A disconnect stops it only when it wraps that same session. The
 * single shared instance lives in SingletonHolder and is created when that holder class is first
 * used.
 */
package app.handoff14;


import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;

import handoff.stream.AbstractStreamChannel;
import handoff.stream.HandoffDataReceiver;

import handoff4.PadCommonUtils;

import stream.ByteChannel;

import util.LogUtils;

public final class ChannelServiceManager {
    /**
     * Channel built for the latest command-channel session; null before the first session and
     * after a matching disconnect.
     */
    public HandoffChannel currentChannel;

    public final CmdChannelReceiver channelListener = new CmdChannelReceiver() {
        @Override
        public final void onCmdChannelStateChanged(app.handoff.channel.HandoffChannel session, String detail) {
            LogUtils.logInfo("handoff - ChannelServiceManager", "onBuildBusinessChannel");
            // The old channel is stopped first, so its receiver is removed from its transport
            // before the replacement starts.
            if (ChannelServiceManager.this.currentChannel != null) {
                ChannelServiceManager.this.currentChannel.stop();
                ChannelServiceManager.this.currentChannel = null;
            }
            ChannelServiceManager.this.currentChannel = new HandoffChannel(PadCommonUtils.wrapChannel(session));
            // start() must run after construction, so that the receiver's listener is set and the
            // message handler exists before any data is sent.
            ChannelServiceManager.this.currentChannel.start();
        }

        @Override
        public final void onBusinessChannelConnected() {
        }

        @Override
        public final void onCmdChannelDisconnected(app.handoff.channel.HandoffChannel session) {
            boolean sameChannel;
            LogUtils.logInfo("handoff - ChannelServiceManager", "onCmdChannelDisconnected");
            // Stop only when the current receiver's stream wraps this session. A null session,
            // an unrelated channel, or a receiver already nulled by stop() leaves the current
            // channel running.
            if (ChannelServiceManager.this.currentChannel == null || session == null) {
                sameChannel = false;
            } else {
                ByteChannel sessionChannel = session;
                HandoffDataReceiver receiver = ChannelServiceManager.this.currentChannel.receiver;
                if (receiver != null) {
                    ByteChannel byteChannel = receiver.transport;
                    // Compared by reference: the session matches only when it is the very object
                    // that the receiver's stream channel wraps.
                    sameChannel = byteChannel != null && ((AbstractStreamChannel) byteChannel).channel == sessionChannel;
                } else {
                    sameChannel = false;
                }
            }
            if (sameChannel) {
                LogUtils.logInfo("handoff - ChannelServiceManager", "onCmdChannelDisconnected stop");
                ChannelServiceManager.this.currentChannel.stop();
                ChannelServiceManager.this.currentChannel = null;
            }
        }
    };

    public static final class SingletonHolder {
        /**
         * Built during class initialisation of SingletonHolder, which the JVM performs once, so
         * every caller shares this one manager.
         */
        public static final ChannelServiceManager INSTANCE = new ChannelServiceManager();
    }
}
