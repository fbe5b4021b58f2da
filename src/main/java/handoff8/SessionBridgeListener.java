/*
 * Forwards channel events from SessionServerManager to the SessionConnectBase it was built with.
 * Each call goes through Optional, so a null handler or listener is skipped.
 */
package handoff8;

import java.util.Optional;

import channel.Channel;
import channel.ChannelBase;
import util.LogUtils;

public final class SessionBridgeListener implements ChannelBase.ChannelCallback {
    public final SessionConnectBase connectBase;

    public SessionBridgeListener(SessionConnectBase sessionConnectBase) {
      this.connectBase = sessionConnectBase;
    }

    @Override
    public final void onChannelOpened(Channel channel) {
      connectBase.handleSessionChannel(channel);
    }

    @Override
    public final void onClosed() {
      SessionConnectBase base = connectBase;
      Optional.ofNullable(base.handler).ifPresent(HandoffActionConsumer.CONTROLLER_REMOVE_MESSAGES);
      // Only onSessionConnected sets callbackPending, so the cancel reaches the listener only
      // after a connection was reported. Resetting the flag stops a second close from canceling
      // again.
      if (base.callbackPending.get()) {
        Optional.ofNullable(base.listener).ifPresent(HandoffActionConsumer.CALLBACK_CANCEL);
        base.callbackPending.set(false);
      } else {
        LogUtils.logInfo("Handoff-SessionConnectBase", "onSessionChannelConnected has not callback, ignore onSessionPassiveClosed");
      } 
    }

    @Override
    public final void onStatus(int errorCode) {
      Optional.ofNullable(connectBase.listener).ifPresent(new ErrorCodeConsumer(errorCode));
    }

    @Override
    public final void onReady() {
      Optional.ofNullable(connectBase.listener).ifPresent(HandoffActionConsumer.CALLBACK_DISCONNECT);
    }
  }
