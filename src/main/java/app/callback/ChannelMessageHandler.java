package app.callback;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.P2pMessageHandler;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannel;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;

import handoff.protocol.ConnWifiP2pSetupRequest;

/**
 * One class serves several callbacks; what selects the branch, and each branch acts on the
 * WifiP2pChannel reached through owner.holder.outer.
 */
public final class ChannelMessageHandler implements P2pMessageHandler.MessageCallback {
  public final WifiP2pChannel.MessageCallbackHolder.ChannelMessageTable owner;
  public final int what;

  public ChannelMessageHandler(WifiP2pChannel.MessageCallbackHolder.ChannelMessageTable owner, int what) {
    this.what = what;
    this.owner = owner;
  }

  @Override
  public final void onMessage(Message msg) {
    // what selects the action this callback performs
    switch (what) {
      case 0: {
        WifiP2pChannel channel = owner.holder.outer;
        int reason = msg.arg1;
        Bundle bundle = new Bundle();
        // A non-zero arg1 is a failure reason and is passed on as disConnReason.
        if (reason != 0) {
          bundle.putInt("disConnReason", reason);
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
        } else if (!(msg.obj instanceof GcInfo)) {
          Log.w("onehop-WifiP2pChannel", "onGcConnectResult sucess, but gcinfo is null");
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_CONNECTED, null);
        } else {
          // The IPs come from channel.connectInfo; the GcInfo object is only checked for type.
          bundle.putString("remoteIp", channel.connectInfo.remoteIp);
          bundle.putString("localIp", channel.connectInfo.localIp);
          channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_CONNECTED, bundle);
        }
        break;
      }
      case 1: {
        WifiP2pChannel channel = owner.holder.outer;
        TextHelper.logDebugStringInt("onGcRemoveResult is ", msg.arg1, "onehop-WifiP2pChannel");
        channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, null);
        break;
      }
      case 2: {
        WifiP2pChannel channel = owner.holder.outer;
        if (channel.stateCallback == null) {
          Log.e("onehop-WifiP2pChannel", "mCallback is null, that means no client concerned.");
        } else {
          ConnWifiP2pSetupRequest connectInfo = channel.connectInfo;
          if (connectInfo == null) {
            Log.e("onehop-WifiP2pChannel", "mStateConfig is null, couldn't continue connect.");
            Bundle bundle = new Bundle();
            bundle.putInt("disConnReason", -2);
            channel.notifyConnectState(OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
          } else {
            WifiP2pRoleConfigType roleConfig = channel.roleConfig;
            // Only non-GO roles connect; a GO role reports disconnected with reason -2, the same
            // as missing connectInfo.
            if (roleConfig != WifiP2pRoleConfigType.P2P_ROLE_GO
                    && roleConfig != WifiP2pRoleConfigType.P2P_ROLE_GO_PREFER) {
              WifiP2pPhyStateMachine stateMachine = channel.stateMachine;
              if (stateMachine != null) {
                stateMachine.connect(connectInfo, channel.connectParams);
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
          // A pending connection is cancelled rather than disconnected.
          if (stateMachine.currentState instanceof WifiP2pPhyStateMachine.PendingState) {
            stateMachine.cancelPending();
          } else {
            stateMachine.disconnect();
          }
        }
        break;
      }
      case 4: {
        WifiP2pChannel channel = owner.holder.outer;
        // auxChannel is created first because init receives it.
        channel.auxChannel = channel.new AuxChannel();
        channel.stateMachine = new WifiP2pPhyStateMachine(channel.looper);
        channel.stateMachine.init(channel.auxChannel);
        break;
      }
      // Any other what tears down: the state machine is destroyed before its reference is dropped,
      // then the remaining references are cleared.
      default: {
        WifiP2pChannel channel = owner.holder.outer;
        channel.connectInfo = null;
        if (channel.stateMachine != null) {
          channel.stateMachine.destroy();
          channel.stateMachine = null;
        }
        channel.auxChannel = null;
        channel.stateCallback = null;
        channel.looper = null;
      }
    }
  }
}
