/*
 * Runs one callback action per instance against the WifiP2pChannel reached through
 * owner.holder.outer, with the action chosen by the what code given at construction. Code 4 builds
 * the channel's P2P state machine on its looper. Code 2 starts a group-client connect, and code 3
 * cancels or removes it. Codes 0 and 1 turn connect and remove results into connect-state
 * notifications, and any other code tears everything down. Cases 2 and 3 do nothing to the state
 * machine while it is null, so code 4 must run before them for a connect to proceed.
 */
package app.callback;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.MessageCallbackHolder;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannel;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;

import handoff.protocol.ConnWifiP2pSetupRequest;

public final class ChannelMessageHandler implements MessageCallbackHolder.MessageCallback {
  public final WifiP2pChannel.ChannelHandler.ChannelMessageTable owner;
  public final int what;

  public ChannelMessageHandler(WifiP2pChannel.ChannelHandler.ChannelMessageTable owner, int what) {
    this.what = what;
    this.owner = owner;
  }

  @Override
  public final void onMessage(Message msg) {
    // what selects the action this callback performs
    switch (what) {
      case 0: {
        WifiP2pChannel channel = owner.holder.outer;
        // A nonzero arg1 is a failure reason and is copied into the bundle as disConnReason; zero
        // means the connect succeeded.
        int reason = msg.arg1;
        Bundle bundle = new Bundle();
        if (reason != 0) {
          bundle.putInt("disConnReason", reason);
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
        } else if (!(msg.obj instanceof GcInfo)) {
          Log.w("onehop-WifiP2pChannel", "onGcConnectResult sucess, but gcinfo is null");
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_CONNECTED, null);
        } else {
          // The IPs come from channel.connectInfo, not from the GcInfo in msg.obj; goIp is sent as
          // the remote address and gcIp as the local one.
          bundle.putString("remoteIp", channel.connectInfo.goIp);
          bundle.putString("localIp", channel.connectInfo.gcIp);
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_CONNECTED, bundle);
        }
        break;
      }
      case 1: {
        WifiP2pChannel channel = owner.holder.outer;
        // arg1 is only logged; the state is reported as disconnected whatever its value.
        TextHelper.logDebugStringInt("onGcRemoveResult is ", msg.arg1, "onehop-WifiP2pChannel");
        channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, null);
        break;
      }
      case 2: {
        WifiP2pChannel channel = owner.holder.outer;
        // With no state callback nobody would receive a result, so the connect is skipped and
        // nothing is notified.
        if (channel.stateCallback == null) {
          Log.e("onehop-WifiP2pChannel", "mCallback is null, that means no client concerned.");
        } else {
          ConnWifiP2pSetupRequest connectInfo = channel.connectInfo;
          if (connectInfo == null) {
            Log.e("onehop-WifiP2pChannel", "mStateConfig is null, couldn't continue connect.");
            Bundle bundle = new Bundle();
            // -2 is the reason reported both for a missing connect request and for a refused GO
            // role.
            bundle.putInt("disConnReason", -2);
            channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
          } else {
            WifiP2pRoleConfigType roleConfig = channel.roleConfig;
            // Only non-GO roles connect here, as group client; GO and GO_PREFER are refused.
            if (roleConfig != WifiP2pRoleConfigType.P2P_ROLE_GO
                    && roleConfig != WifiP2pRoleConfigType.P2P_ROLE_GO_PREFER) {
              WifiP2pPhyStateMachine stateMachine = channel.stateMachine;
              if (stateMachine != null) {
                // This is skipped silently when code 4 never created the state machine or teardown
                // has cleared it.
                stateMachine.connect(connectInfo, channel.connectTimeout);
              }
            } else {
              Log.e("onehop-WifiP2pChannel", "not suppoort connect p2p as GO role");
              Bundle bundle = new Bundle();
              bundle.putInt("disConnReason", -2);
              channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
            }
          }
        }
        break;
      }
      case 3: {
        WifiP2pPhyStateMachine stateMachine = owner.holder.outer.stateMachine;
        if (stateMachine != null) {
          // While the machine is still in its connecting state, message 1 is queued to it instead
          // of removing the group client; any other state goes straight to sendRemoveGc.
          if (stateMachine.currentState == stateMachine.gcConnectingState) {
            stateMachine.sendMessage(1, 0, null);
          } else {
            stateMachine.sendRemoveGc();
          }
        }
        break;
      }
      case 4: {
        WifiP2pChannel channel = owner.holder.outer;
        // A fresh result callback is made on each call. Any earlier stateMachine reference is
        // replaced, and only the default case destroys one.
        channel.stateMachineCallback = channel.new StateMachineResultCallback();
        channel.stateMachine = new WifiP2pPhyStateMachine(channel.looper);
        channel.stateMachine.init(channel.stateMachineCallback);
        break;
      }
      default: {
        WifiP2pChannel channel = owner.holder.outer;
        // The state machine is destroyed before its reference is dropped, and then the callbacks
        // and looper are cleared, so later code 2 and 3 calls find no machine and do nothing to
        // it.
        channel.connectInfo = null;
        if (channel.stateMachine != null) {
          channel.stateMachine.destroy();
          channel.stateMachine = null;
        }
        channel.stateMachineCallback = null;
        channel.stateCallback = null;
        channel.looper = null;
      }
    }
  }
}
