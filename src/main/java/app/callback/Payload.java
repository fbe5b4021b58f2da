package app.callback;

import channel.Channel;

/**
 * Carries either a string value with a code, or a channel; other fields stay default.
 */
public final class Payload {
  public Object value;
  public Object channel;
  public int code;
  /**
   * Sends files to the peer for the channel (a DeviceLimitProvider), when the caller gives one.
   */
  public Object provider;

  public Payload(){
  }

  public Payload(String value, int code) {
    this.value = value;
    this.code = code;
  }

  public Payload(Channel channel) {
    this.channel = channel;
  }
}
