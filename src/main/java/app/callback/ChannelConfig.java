/*
 * Plain mutable holder that groups a one-hop channel type, looper, payload, P2P role config and
 * two integers, channel and state; it has no behavior of its own.
 */
package app.callback;

import android.os.Looper;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;

public final class ChannelConfig {
  public OnehopChannelType type;
  public Looper looper;
  public Payload payload;
  public WifiP2pRoleConfigType roleConfig;
  public int channel;
  public int state;
}
