/*
 * Initiating side of a session. startSession requests an initiating session, and the opened
 * channel is reported connected at once, with no fallback timer.
 */
package handoff8;

import android.util.Log;

import app.session.SessionServerManager;
import channel.Channel;
import channel.ChannelBase;
import handoff4.ChannelConfig;

public final class SessionConnectManager extends SessionConnectBase {
  @Override
  public final boolean startSession(ChannelConfig config, ChannelBase.ChannelCallback listener) {
    this.callbackPending.set(false);
    this.listener = listener;
    return SessionServerManager.createSession(config, true, new SessionBridgeListener(this));
  }

  @Override
  public final void handleSessionChannel(Channel channel) {
    if (channel == null) {
      Log.e("Handoff-SessionConnectManager", "sessionChannel is null");
      return;
    } 
    // Passes the single byte 1 to read; the accepting side treats that same byte as its handshake.
    channel.read(new byte[] { 1 });
    onSessionConnected(channel);
  }
}
