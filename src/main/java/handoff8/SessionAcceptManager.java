/*
 * Accepts an incoming session. The session is marked connected when the peer sends a single byte 1
 * on the session channel, or else when the base class handler's delayed message 0 fires.
 */
package handoff8;

import android.util.Log;

import java.util.Arrays;

import app.session.SessionServerManager;
import channel.Channel;
import channel.ChannelBase;
import handoff4.ChannelConfig;
import stream.ByteChannel;

public final class SessionAcceptManager extends SessionConnectBase {
  @Override
  public final boolean startSession(ChannelConfig config, ChannelBase.ChannelCallback listener) {
    // Clears the flag so that a new session starts as not yet reported connected.
    this.callbackPending.set(false);
    this.listener = listener;
    return SessionServerManager.createSession(config, false, new SessionBridgeListener(this));
  }

  @Override
  public final void handleSessionChannel(final Channel channel) {
    if (channel == null) {
      Log.e("Handoff-SessionAcceptManager", "sessionChannel is null");
      return;
    } else {
      // Without a handler the channel is still stored and watched, but there is no timed fallback.
      if (this.handler == null) {
        Log.e("Handoff-SessionAcceptManager", "mSessionConnectHandler is null");
      }
      this.sessionChannel = channel;
      // Fall back to connected after 3 s if the peer's handshake byte does not arrive.
      if (this.handler != null) {
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 3000L);
      }
      channel.addSink(new ByteChannel.DataSink() {
            @Override
            public final void write(byte[] buf, int off, int len) {
              // The whole buffer is compared and `off`/`len` are ignored, so only a buffer that is
              // exactly one byte equal to 1 counts as the handshake.
              if (Arrays.equals(buf, new byte[] { 1 }))
                onSessionConnected(channel); 
            }
          });
    } 
  }

}
