/*
 * Wraps an error code as a Consumer, so that Optional.ifPresent can pass it to a channel
 * callback's onStatus, as SessionBridgeListener.onStatus does.
 */
package handoff8;

import java.util.function.Consumer;

import channel.ChannelBase;

public final class ErrorCodeConsumer implements Consumer<ChannelBase.ChannelCallback> {
    public final int code;

    public ErrorCodeConsumer(int code) {
      this.code = code;
    }

    @Override
    public final void accept(ChannelBase.ChannelCallback channelCallback) {
      channelCallback.onStatus(this.code);
    }
  }
