/*
 * Provides the shared state for session connectors. Each instance starts its own HandlerThread,
 * and the handler's message 0 reports the stored session channel as connected. Subclasses start
 * sessions and watch channels. They call `onSessionConnected` directly or schedule message 0 as a
 * fallback, and both routes end in the same callback to `listener`.
 */
package handoff8;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import app.crash.HandlerConsumer;
import app.handoff2.TextHelper;
import channel.Channel;
import channel.ChannelBase;
import handoff4.ChannelConfig;

public abstract class SessionConnectBase {
  public SessionHandler handler;
  
  public ChannelBase.ChannelCallback listener;
  
  public AtomicBoolean callbackPending = new AtomicBoolean(false);
  
  public Channel sessionChannel;

  /**
   * The peer network id of the session config last reported to this connector.
   */
  public String currentNetId;

  /**
   * A null config clears the id.
   */
  public final void setCurrentNetId(ChannelConfig config) {
    this.currentNetId = config == null ? null : config.address;
  }
  
  public SessionConnectBase() {
    // The thread is started before its looper is taken, so `SessionHandler` runs all messages on
    // this dedicated thread.
    HandlerThread thread = new HandlerThread("SessionConnectBase");
    thread.start();
    this.handler = new SessionHandler(thread.getLooper());
  }
  
  public abstract boolean startSession(ChannelConfig config, ChannelBase.ChannelCallback callback);
  
  public abstract void handleSessionChannel(Channel channel);
  
  /**
   * Sets the pending flag first, then runs the clear-pending action on the handler, and then
   * passes the channel with code 3 to the listener. Each step is skipped if its target is null.
   */
  public final void onSessionConnected(Channel channel) {
    this.callbackPending.set(true);
    Optional.ofNullable(this.handler).ifPresent(HandoffActionConsumer.CONTROLLER_CLEAR_PENDING);
    Optional.ofNullable(this.listener).ifPresent(new HandlerConsumer(channel, 3));
  }
  
  public final class SessionHandler extends Handler {
    public SessionHandler(Looper looper) {
      super(looper);
    }
    
    @Override
    public final void handleMessage(Message msg) {
      if (msg == null) {
        Log.e("Handoff-SessionConnectBase", "handleMessage ERROR! msg is null");
        return;
      } 
      TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage. msg: "), msg.what, "Handoff-SessionConnectBase");
      // Only message 0 leads to the connected callback; every other code is logged and ignored.
      switch (msg.what) {
        default:
          Log.w("Handoff-SessionConnectBase", "invalid msg");
          return;
        case 0:
          break;
      } 
      // Reads `sessionChannel` when the message runs, so the channel reported is the most recently
      // stored one, which may be null.
      onSessionConnected(sessionChannel);
    }
  }
}
