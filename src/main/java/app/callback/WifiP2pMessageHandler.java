/*
 * Dispatches events for a Wi-Fi P2P physical channel. Each handler instance is bound to one
 * msgType, and on every Message it reaches the shared channel object through holder.owner.channel
 * and acts on it. Type 0 decodes signalling that arrives from the peer, keyed by arg1; type 1
 * builds the state machine, negotiator and receiver registration, and type 2 tears them down. The
 * remaining types handle owner and client results, writes, config changes and connect or
 * disconnect commands. Every branch reads and writes the same mutable channel fields, such as
 * stateMachine, peerConfig, localId, peerId, retryCount, connectTimeout and handler. Fields
 * created by type 1 are read by the other branches, several of which return early when they are
 * null, and type 2 clears them again. Results go out through notifyConnectState, notifyStatus,
 * onSetupResponse and the channel's sendMessage.
 */
package app.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import wifi.ApInfoConverter;

import app.handoff.channel.ModelChannel;

import devicelimit.FileTransferBridge;

import app.handoff.dfx.HandoffBdReport;

import app.handoff.ConnectPcManager;

import app.onehop.handoff.ConnDfxUtil;
import app.onehop.handoff.DeviceLimitProvider;

import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;

import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.Settings2;

import app.handoff2.TextHelper;

import app.tlv.TlvItem;

import util.CommUtils;
import util.IpManager;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.MessageCallbackHolder;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannelWithAuxChannel;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pChannelWithAuxChannel.WorkerHandler.MessageDispatchTable;
import com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel.WifiP2pPhyStateMachine;
import com.huawei.pcassistant.common.util.radar.ChType;
import com.huawei.pcassistant.common.util.radar.ConnectCommonTable;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.common.util.radar.ReqRole;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Callback bound to one msgType, so a dispatch table holds one instance per event kind and each
 * instance always takes the same branch of onMessage.
 */
public final class WifiP2pMessageHandler implements MessageCallbackHolder.MessageCallback {
    /**
     * Fixed branch selector for onMessage. Values 0 to 11 have dedicated branches, and every other
     * value falls to the default branch, which removes the current group or client link.
     */
    public final int msgType;
    /**
     * Used only as the path holder.owner.channel to the shared channel object. This class reads no
     * other state from it.
     */
    public final WifiP2pChannelWithAuxChannel.WorkerHandler.MessageDispatchTable holder;

    /**
     * Stores the table and the selector without checking either, so a null table fails on the
     * first message rather than at construction.
     */
    public WifiP2pMessageHandler(WifiP2pChannelWithAuxChannel.WorkerHandler.MessageDispatchTable dispatchTable, int msgType) {
        this.msgType = msgType;
        this.holder = dispatchTable;
    }

    // Each instance handles one kind of channel event, selected by msgType.
    @Override
    public final void onMessage(Message message) {
        // Every branch re-reads holder.owner.channel when the message arrives instead of caching
        // it. It therefore sees whatever fields earlier branches have set or cleared.
        switch (this.msgType) {
            case 0:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap = WifiP2pChannelWithAuxChannel.errorCodeMap;
                // Throws NullPointerException when the owner has no channel, before any arg1 case
                // runs.
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel);
                ConnWifiP2pSetupRequest handoffConnWifiP2pSetupRequest;
                ConnWifiP2pSetupResponse handoffConnWifiP2pSetupResponse;
                HandoffSetupCommand handoffSetupCommand;
                BinaryPayloadMessage wifiInfoNotify;
                IndexPair channelNotify;
                Settings2 apInfoNotification;
                // Peer signalling is keyed by arg1, with the decoded object in message.obj. Each
                // case re-checks the type of obj, logs and drops a null or mistyped object, and
                // unknown arg1 values fall to default and are ignored.
                switch (message.arg1) {
                    case 258:
                        // Without a state machine (before type 1 or after type 2) there is nothing
                        // to connect with, so the request is dropped before any field is touched.
                        if (wifiP2pChannelWithAuxChannel.stateMachine == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "onRecvConnWifiP2pSetupRequest is null");
                            return;
                        }
                        Object obj = message.obj;
                        if (obj instanceof ConnWifiP2pSetupRequest) {
                            handoffConnWifiP2pSetupRequest = (ConnWifiP2pSetupRequest) obj;
                        } else {
                            handoffConnWifiP2pSetupRequest = null;
                        }
                        if (handoffConnWifiP2pSetupRequest == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "onRecvConnWifiP2pSetupRequest request is null");
                            return;
                        }
                        // The peer's port arrives as a string and is kept in retryCount, which the
                        // client success path later publishes as remotePort. A non-numeric value
                        // such as "" or "abc" resets it to 0 instead of aborting the setup.
                        try {
                            wifiP2pChannelWithAuxChannel.retryCount = Integer.parseInt(handoffConnWifiP2pSetupRequest.port);
                        } catch (NumberFormatException e) {
                            LogUtils.checkModuleLoggable("onehop-WifiP2pChannelWithAuxChannel");
                            wifiP2pChannelWithAuxChannel.retryCount = 0;
                        }
                        // Drops any message 13 still queued by a failed earlier attempt (type 7
                        // schedules it with a delay) before this new attempt starts.
                        Handler handler = wifiP2pChannelWithAuxChannel.handler;
                        if (handler != null) {
                            handler.removeMessages(13);
                        }
                        // Start times are written only while the stored value is still 0, so
                        // repeated requests keep the time of the first attempt.
                        if (HandoffBdReport.getConnectionEntry().p2pConnectStartTime == 0L) {
                            Objects.requireNonNull(ConnDfxUtil.getInstance());
                            Log.i("handoff-OnehopConnDfxUtil", "onP2pChannelConnectStart ");
                            HandoffBdReport.getConnectionEntry().p2pConnectStartTime = System.currentTimeMillis();
                            HandoffBdReport.getConnectionEntry().p2pChannelStartTime = System.currentTimeMillis();
                        }
                        // Proceeds unless channelMode is 1 and the connect manager reports that no
                        // P2P connection is needed. That single combination is rejected below by
                        // sending -7 back through the channel.
                        if (wifiP2pChannelWithAuxChannel.channelMode != 1 || ConnectPcManager.getInstance().needConnectWifiP2p) {
                            // In mode 1, a previous connectResult of -60 switches to fixed
                            // addresses pushed into the request, and connectTimeout becomes 2
                            // instead of 1. Any other case keeps the addresses the peer sent.
                            if (wifiP2pChannelWithAuxChannel.channelMode == 1 && wifiP2pChannelWithAuxChannel.connectResult == -60) {
                                handoffConnWifiP2pSetupRequest.goIp = "192.168.137.1";
                                int nextInt = new SecureRandom().nextInt(253);
                                StringBuilder gcIp = TextHelper.startBuilder("192.168.137.");
                                gcIp.append(nextInt + 2);
                                handoffConnWifiP2pSetupRequest.gcIp = gcIp.toString();
                                wifiP2pChannelWithAuxChannel.connectTimeout = 2;
                                LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "In DHCP process fail to get ip, try to set gc ip and NO DHCP mode this time.");
                            } else {
                                wifiP2pChannelWithAuxChannel.connectTimeout = 1;
                            }
                            // localId takes the owner address and peerId the client address. Later
                            // bundles publish localId as remoteIp and peerId as localIp, keeping
                            // that orientation on every success path.
                            wifiP2pChannelWithAuxChannel.localId = handoffConnWifiP2pSetupRequest.goIp;
                            wifiP2pChannelWithAuxChannel.peerId = handoffConnWifiP2pSetupRequest.gcIp;
                            // connectTimeout is passed to the state machine here. It is also read
                            // again when this side builds its own request as owner (type 5), where
                            // the value 1 leaves gcIp empty.
                            wifiP2pChannelWithAuxChannel.stateMachine.connect(handoffConnWifiP2pSetupRequest, wifiP2pChannelWithAuxChannel.connectTimeout);
                            // The radar table id is kept on the state machine so that the client
                            // result branch (type 7) can finish the same table instead of opening
                            // another one.
                            int tableId = wifiP2pChannelWithAuxChannel.mRadarReporter.createTable(FormId.CONNECT_COMMON_TABLE_ID);
                            wifiP2pChannelWithAuxChannel.stateMachine.radarSessionId = tableId;
                            // The peer MAC is converted from bytes to text and masked before it is
                            // written to the report table.
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setField(tableId, "peerWifiMac", DataMaskUtil.maskMacAddress(CommUtils.macBytesToString(handoffConnWifiP2pSetupRequest.goMac)));
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setField(tableId, "toCallPkg", "Wifi");
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setBizScene(tableId, 3);
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setChType(tableId, ChType.P2P);
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setReqRole(tableId, ReqRole.GC);
                            wifiP2pChannelWithAuxChannel.mRadarReporter.setBizStage(tableId, 1);
                            wifiP2pChannelWithAuxChannel.mRadarReporter.reportEndStage(tableId, 40, 1);
                            return;
                        }
                        Log.e("onehop-WifiP2pChannelWithAuxChannel", "reject ConnWifiP2pSetupRequest for pc no need");
                        wifiP2pChannelWithAuxChannel.sendMessage(5, -7, 0, null);
                        return;
                    case 259:
                        // All three objects must already exist, so a command arriving before
                        // initialisation is logged and dropped.
                        if (wifiP2pChannelWithAuxChannel.peerInfo == null || wifiP2pChannelWithAuxChannel.stateMachine == null || wifiP2pChannelWithAuxChannel.peerConfig == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "HandoffConnWifiP2pSetupCommand message not init");
                            return;
                        }
                        Object obj2 = message.obj;
                        if (obj2 instanceof HandoffSetupCommand) {
                            handoffSetupCommand = (HandoffSetupCommand) obj2;
                        } else {
                            handoffSetupCommand = null;
                        }
                        if (handoffSetupCommand == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "HandoffConnWifiP2pSetupCommand message cmd is null");
                            return;
                        }
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HandoffConnWifiP2pSetupCommand ctrl_code: "), handoffSetupCommand.ctrlCode, "onehop-WifiP2pChannelWithAuxChannel");
                        // ctrlCode 1 asks the state machine to proceed, 2 removes the currently
                        // held role, and 3 sends the local capability notifications. Any other
                        // code is only logged as a warning.
                        int ctrlCode = handoffSetupCommand.ctrlCode;
                        if (ctrlCode == 1) {
                            WifiP2pPhyStateMachine wifiP2pPhyStateMachine = wifiP2pChannelWithAuxChannel.stateMachine;
                            if (wifiP2pPhyStateMachine == null || wifiP2pChannelWithAuxChannel.peerConfig == null) {
                                Log.e("onehop-WifiP2pChannelWithAuxChannel", "startP2pProgress mStateMachine is null");
                                return;
                            } else if ((wifiP2pPhyStateMachine.currentState instanceof WifiP2pPhyStateMachine.GoState) && wifiP2pPhyStateMachine.goInfo != null) {
                                Log.e("onehop-WifiP2pChannelWithAuxChannel", "mStateMachine is go, device is busy ");
                                return;
                            } else {
                                // The frequency comes from the negotiator, and passing
                                // isFeatureEnabled makes the feature flag part of that choice. The
                                // same request is sent by the connect branch (type 11).
                                wifiP2pPhyStateMachine.sendMessage(3, 0, wifiP2pChannelWithAuxChannel.peerConfig.getRecommendFrequency(wifiP2pChannelWithAuxChannel.isFeatureEnabled()));
                                return;
                            }
                        } else if (ctrlCode != 2) {
                            if (ctrlCode != 3) {
                                TextHelper.logWarnBuilderInt(TextHelper.startBuilder("HandoffConnWifiP2pSetupCommand unkwon ctrl_code: "), handoffSetupCommand.ctrlCode, "onehop-WifiP2pChannelWithAuxChannel");
                                return;
                            }
                            // The same four notifications the connect branch (type 11) sends when
                            // this side is not configured as group owner.
                            wifiP2pChannelWithAuxChannel.notifyLocalDeviceSupport();
                            wifiP2pChannelWithAuxChannel.notifyBluetoothName();
                            wifiP2pChannelWithAuxChannel.notifyWifiConnectionInfo();
                            wifiP2pChannelWithAuxChannel.notifyStatus(1);
                            return;
                        } else {
                            WifiP2pPhyStateMachine wifiP2pPhyStateMachine2 = wifiP2pChannelWithAuxChannel.stateMachine;
                            if (wifiP2pPhyStateMachine2 == null) {
                                Log.e("onehop-WifiP2pChannelWithAuxChannel", "stopP2pProgress mStateMachine is null");
                                return;
                            } else if (wifiP2pPhyStateMachine2.currentState instanceof WifiP2pPhyStateMachine.GoState) {
                                wifiP2pPhyStateMachine2.sendRemoveGo();
                                return;
                            } else {
                                wifiP2pPhyStateMachine2.sendRemoveGc();
                                return;
                            }
                        }
                    case 386:
                        Object obj4 = message.obj;
                        if (obj4 instanceof ConnWifiP2pSetupResponse) {
                            handoffConnWifiP2pSetupResponse = (ConnWifiP2pSetupResponse) obj4;
                        } else {
                            handoffConnWifiP2pSetupResponse = null;
                        }
                        if (handoffConnWifiP2pSetupResponse == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "onRecvConnWifiP2pSetupResponse response is null");
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // Any non-zero result from the peer tears down the group this side owns.
                        // It then reports disconnection, with the peer's result code as
                        // disConnReason.
                        if (handoffConnWifiP2pSetupResponse.result != 0) {
                            LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "gc connect failed, need to remove group");
                            WifiP2pPhyStateMachine wifiP2pPhyStateMachine3 = wifiP2pChannelWithAuxChannel.stateMachine;
                            if (wifiP2pPhyStateMachine3 != null) {
                                wifiP2pPhyStateMachine3.sendRemoveGo();
                            }
                            bundle.putInt("disConnReason", handoffConnWifiP2pSetupResponse.result);
                            wifiP2pChannelWithAuxChannel.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle);
                            return;
                        }
                        // The peer IP arrives as an int and is stored in localId as dotted text.
                        // The response port overwrites retryCount, so a port of 8888 is published
                        // as remotePort 8888.
                        String ipIntToString = CommUtils.ipIntToString(handoffConnWifiP2pSetupResponse.ip);
                        wifiP2pChannelWithAuxChannel.localId = ipIntToString;
                        int port = handoffConnWifiP2pSetupResponse.port;
                        wifiP2pChannelWithAuxChannel.retryCount = port;
                        bundle.putString("remoteIp", ipIntToString);
                        // peerId here holds the owner IP that type 5 stored before sending the
                        // setup request, so localIp is this side's own group address.
                        bundle.putString("localIp", wifiP2pChannelWithAuxChannel.peerId);
                        bundle.putInt("remotePort", port);
                        wifiP2pChannelWithAuxChannel.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED, bundle);
                        return;
                    case 5121:
                        LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "HANDOFF_CONN_WLAN_INFO_UPDATE_NOTIFY ");
                        LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "onRecvWifiInfoUpdateNotify");
                        Object obj5 = message.obj;
                        if (obj5 instanceof BinaryPayloadMessage) {
                            wifiInfoNotify = (BinaryPayloadMessage) obj5;
                        } else {
                            wifiInfoNotify = null;
                        }
                        if (wifiInfoNotify == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "notify is null.");
                            return;
                        } else {
                            // Relays the payload unchanged through the channel's sendMessage under
                            // code 8, with id and width as the two int arguments.
                            wifiP2pChannelWithAuxChannel.sendMessage(8, wifiInfoNotify.id, wifiInfoNotify.width, wifiInfoNotify.data);
                            return;
                        }
                    case 5377:
                        Object obj6 = message.obj;
                        if (obj6 instanceof IndexPair) {
                            channelNotify = (IndexPair) obj6;
                        } else {
                            channelNotify = null;
                        }
                        // A negotiator is needed to store the list, so a notification arriving
                        // before type 1 or after type 2 is dropped.
                        if (channelNotify == null || wifiP2pChannelWithAuxChannel.peerConfig == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "onRecvRemoteSupportWifiChannelNotify param is null.");
                            return;
                        }
                        int[] channels = channelNotify.primary;
                        if (channels != null) {
                            // The array is copied, so later changes to the notification's array do
                            // not reach the stored list. A null primary list leaves the previous
                            // remoteChannels untouched.
                            wifiP2pChannelWithAuxChannel.peerConfig.remoteChannels = Arrays.copyOf(channels, channels.length);
                            return;
                        }
                        return;
                    case 8449:
                        LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "PC_CONNECT_WIFI_AP_INFO_NOTIFY");
                        LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "start onRecvApCfgInfo");
                        Object obj7 = message.obj;
                        if (obj7 instanceof Settings2) {
                            apInfoNotification = (Settings2) obj7;
                        } else {
                            apInfoNotification = null;
                        }
                        if (apInfoNotification == null) {
                            Log.e("onehop-WifiP2pChannelWithAuxChannel", "onRecvApCfgInfo apInfoNotification is null");
                            return;
                        } else {
                            // The AP settings object is serialised to bytes and sent under the
                            // same code 8 as WLAN info, with 1 in the id position and 0 in the
                            // width position.
                            wifiP2pChannelWithAuxChannel.sendMessage(8, 1, 0, ApInfoConverter.toBytes(apInfoNotification));
                            return;
                        }
                    default:
                        return;
                }
            // Initialisation: creates the negotiator, callback and state machine that the other
            // branches test for, then hooks this channel to the model channel.
            case 1:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel2 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap2 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel2);
                wifiP2pChannelWithAuxChannel2.peerConfig = new ChannelNegotiator();
                Payload peerInfo = wifiP2pChannelWithAuxChannel2.peerInfo;
                // The bit value 8 in peerInfo.code sets the 5 GHz preference. For example, code 10
                // (8+2) sets it, code 2 does not, and a missing peerInfo leaves it false.
                wifiP2pChannelWithAuxChannel2.peerConfig.prefer5G = peerInfo != null && (peerInfo.code & 8) == 8;
                // The callback is created before init is called, so the state machine receives it
                // at construction time. The state machine runs on the channel's looper.
                wifiP2pChannelWithAuxChannel2.stateMachineCallback = wifiP2pChannelWithAuxChannel2.new StateMachineCallback();
                wifiP2pChannelWithAuxChannel2.stateMachine = new WifiP2pPhyStateMachine(wifiP2pChannelWithAuxChannel2.looper);
                wifiP2pChannelWithAuxChannel2.stateMachine.init(wifiP2pChannelWithAuxChannel2.stateMachineCallback);
                // The config callback is registered only with the feature on. Type 2 unregisters
                // under the same check, so registration and removal stay paired.
                if (wifiP2pChannelWithAuxChannel2.isFeatureEnabled()) {
                    WifiP2pHandoffManager.registerCfgCallback(wifiP2pChannelWithAuxChannel2.context, wifiP2pChannelWithAuxChannel2.wifiCfgCallback);
                }
                ((ModelChannel) wifiP2pChannelWithAuxChannel2.peerInfo.channel).setReceiver(wifiP2pChannelWithAuxChannel2);
                return;
            // Teardown undoes type 1 and returns the connection fields to their initial values, so
            // a later type 1 starts from a clean channel.
            case 2:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel3 = this.holder.owner.channel;
                Handler handler2 = wifiP2pChannelWithAuxChannel3.handler;
                // A pending message 13 means the deferred work from a failed connect has not run
                // yet. It is cancelled here and updateNetworkId is called at once, before the
                // handler is discarded below.
                if (handler2 != null && handler2.hasMessages(13)) {
                    wifiP2pChannelWithAuxChannel3.handler.removeMessages(13);
                    wifiP2pChannelWithAuxChannel3.updateNetworkId();
                }
                if (wifiP2pChannelWithAuxChannel3.isFeatureEnabled()) {
                    WifiP2pHandoffManager.unregisterCfgCallback(wifiP2pChannelWithAuxChannel3.context);
                }
                wifiP2pChannelWithAuxChannel3.peerConfig = null;
                ModelChannel modelChannel = (ModelChannel) wifiP2pChannelWithAuxChannel3.peerInfo.channel;
                if (modelChannel != null) {
                    modelChannel.setReceiver(null);
                }
                wifiP2pChannelWithAuxChannel3.stateMachineCallback = null;
                wifiP2pChannelWithAuxChannel3.stateMachine.destroy();
                wifiP2pChannelWithAuxChannel3.stateMachine = null;
                // retryCount, localId and peerId return to 0 and null, so stale addresses cannot
                // be reported by a later connect command.
                wifiP2pChannelWithAuxChannel3.retryCount = 0;
                wifiP2pChannelWithAuxChannel3.localId = null;
                wifiP2pChannelWithAuxChannel3.peerId = null;
                // quitSafely lets messages that are already due finish and discards delayed ones.
                // After this, looper and handler are null, and branches that use handler skip it
                // or fall back.
                HandlerThread handlerThread = wifiP2pChannelWithAuxChannel3.handlerThread;
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    wifiP2pChannelWithAuxChannel3.handlerThread = null;
                }
                wifiP2pChannelWithAuxChannel3.looper = null;
                wifiP2pChannelWithAuxChannel3.handler = null;
                return;
            case 3:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel4 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap3 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                wifiP2pChannelWithAuxChannel4.updateNetworkId();
                return;
            // Writes an outgoing item over the model channel. A missing peerInfo or channel is
            // logged, and an object that is not a TlvItem is dropped without a log.
            case 4:
                Payload peerInfo2 = this.holder.owner.channel.peerInfo;
                ModelChannel modelChannel2;
                if (peerInfo2 == null) {
                    modelChannel2 = null;
                } else {
                    modelChannel2 = (ModelChannel) peerInfo2.channel;
                }
                if (modelChannel2 == null || message == null) {
                    Log.e("onehop-WifiP2pChannelWithAuxChannel", "onWrite param is null");
                    return;
                }
                Object obj8 = message.obj;
                if (obj8 instanceof TlvItem) {
                    modelChannel2.send((TlvItem) obj8);
                }
                return;
            // Owner creation result. A non-zero arg1 returns with nothing sent and nothing
            // removed.
            case 5:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel5 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap4 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel5);
                int createResult = message.arg1;
                TextHelper.logDebugStringInt("onGoCreateResult is ", createResult, "onehop-WifiP2pChannelWithAuxChannel");
                if (createResult != 0) {
                    return;
                }
                Object obj9 = message.obj;
                // On success, the owner IP resets the address pool and is stored in peerId. A
                // setup request carrying SSID, passphrase, MAC, channel number and IPs is then
                // sent to the peer under code 2.
                if (obj9 instanceof GoCreateResult) {
                    GoCreateResult goCreateResult = (GoCreateResult) obj9;
                    IpManager.resetIpPool(goCreateResult.goIp);
                    wifiP2pChannelWithAuxChannel5.peerId = goCreateResult.goIp;
                    ConnWifiP2pSetupRequest handoffConnWifiP2pSetupRequest2 = new ConnWifiP2pSetupRequest();
                    handoffConnWifiP2pSetupRequest2.ssid = goCreateResult.ssid;
                    handoffConnWifiP2pSetupRequest2.passphrase = goCreateResult.passphrase;
                    handoffConnWifiP2pSetupRequest2.goMac = CommUtils.macStringToBytes(goCreateResult.mac);
                    handoffConnWifiP2pSetupRequest2.channel = CommUtils.frequencyToChannel(goCreateResult.frequency);
                    handoffConnWifiP2pSetupRequest2.goIp = goCreateResult.goIp;
                    // A connectTimeout of 1 sends an empty gcIp, so the peer is not handed a fixed
                    // address. Any other value takes the next address from the pool that was just
                    // reset.
                    if (wifiP2pChannelWithAuxChannel5.connectTimeout == 1) {
                        handoffConnWifiP2pSetupRequest2.gcIp = "";
                    } else {
                        handoffConnWifiP2pSetupRequest2.gcIp = IpManager.pollIp();
                    }
                    // The provider's sendFile is called with the owner IP, and its int return
                    // becomes the port string. With no provider, the port keeps whatever value a
                    // new request holds.
                    DeviceLimitProvider deviceLimitProvider = (DeviceLimitProvider) wifiP2pChannelWithAuxChannel5.peerInfo.provider;
                    if (deviceLimitProvider != null) {
                        handoffConnWifiP2pSetupRequest2.port = Integer.toString(((FileTransferBridge) deviceLimitProvider).sendFile(handoffConnWifiP2pSetupRequest2.goIp));
                    }
                    wifiP2pChannelWithAuxChannel5.sendMessage(2, 0, 0, handoffConnWifiP2pSetupRequest2);
                    return;
                }
                // A success code without a GoCreateResult payload cannot be turned into a request,
                // so the group that was just created is removed again.
                WifiP2pPhyStateMachine wifiP2pPhyStateMachine4 = wifiP2pChannelWithAuxChannel5.stateMachine;
                if (wifiP2pPhyStateMachine4 != null) {
                    wifiP2pPhyStateMachine4.sendRemoveGo();
                    return;
                }
                return;
            // Owner removal result. -1 and -4 also trigger notifyStatus(2), and every result ends
            // with a disconnected notification that carries no reason bundle.
            case 6:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel6 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap5 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel6);
                int goRemoveResult = message.arg1;
                TextHelper.logDebugStringInt("onGoRemoveResult is ", goRemoveResult, "onehop-WifiP2pChannelWithAuxChannel");
                if (goRemoveResult == -1 || goRemoveResult == -4) {
                    wifiP2pChannelWithAuxChannel6.notifyStatus(2);
                }
                wifiP2pChannelWithAuxChannel6.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, null);
                return;
            // Client connect result. If a state machine exists, it reuses the table created when
            // the setup request was accepted; otherwise it opens a new one.
            case 7:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel7 = this.holder.owner.channel;
                int tableId = wifiP2pChannelWithAuxChannel7.stateMachine == null ? wifiP2pChannelWithAuxChannel7.mRadarReporter.createTable(FormId.CONNECT_COMMON_TABLE_ID) : wifiP2pChannelWithAuxChannel7.stateMachine.radarSessionId;
                wifiP2pChannelWithAuxChannel7.mRadarReporter.setBizScene(tableId, 3);
                wifiP2pChannelWithAuxChannel7.mRadarReporter.setChType(tableId, ChType.P2P);
                wifiP2pChannelWithAuxChannel7.mRadarReporter.setReqRole(tableId, ReqRole.GC);
                wifiP2pChannelWithAuxChannel7.mRadarReporter.setBizStage(tableId, 3);
                int gcConnectResult = message.arg1;
                Bundle bundle2 = new Bundle();
                // On failure, listeners receive the raw result as disConnReason. The result is
                // then translated into an error code for the report and for onSetupResponse.
                if (gcConnectResult != 0) {
                    bundle2.putInt("disConnReason", gcConnectResult);
                    wifiP2pChannelWithAuxChannel7.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle2);
                    if (gcConnectResult == 0) {
                        Log.e("onehop-WifiP2pChannelWithAuxChannel", "transferFailResultToErrorcode fail, result is ok");
                    } else if (gcConnectResult == -5) {
                        WifiP2pPhyStateMachine wifiP2pPhyStateMachine5 = wifiP2pChannelWithAuxChannel7.stateMachine;
                        if (wifiP2pPhyStateMachine5 != null) {
                            WifiP2pPhyStateMachine.GcConnectStep gcConnectStep = wifiP2pPhyStateMachine5.gcConnectStep;
                            LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "parseTimeoutError: " + gcConnectStep);
                            gcConnectResult = WifiP2pChannelWithAuxChannel.stepErrorMap.getOrDefault(gcConnectStep, -27).intValue();
                        } else {
                            gcConnectResult = -27;
                        }
                    } else {
                        gcConnectResult = WifiP2pChannelWithAuxChannel.errorCodeMap.getOrDefault(Integer.valueOf(gcConnectResult), -53).intValue();
                    }
                    // The table is closed with a failure stage and removed, so the next attempt
                    // has to create a fresh one.
                    ConnectCommonTable.reportConnectError(tableId, gcConnectResult, 23);
                    RadarTableManager radarTableManager = ConnectCommonTable.radarReporter;
                    radarTableManager.reportEndStage(tableId, 42, 2);
                    radarTableManager.removeTable(tableId);
                    // onSetupResponse receives the translated code, while the bundle sent above
                    // carries the raw one.
                    wifiP2pChannelWithAuxChannel7.onSetupResponse(gcConnectResult, null);
                    // Schedules message 13 ten seconds out and replaces any earlier one. Without a
                    // handler, updateNetworkId runs immediately instead of being deferred.
                    Handler handler3 = wifiP2pChannelWithAuxChannel7.handler;
                    if (handler3 != null) {
                        handler3.removeMessages(13);
                        wifiP2pChannelWithAuxChannel7.handler.sendEmptyMessageDelayed(13, 10000L);
                        return;
                    }
                    wifiP2pChannelWithAuxChannel7.updateNetworkId();
                    return;
                }
                Object obj10 = message.obj;
                GcInfo gcInfo;
                if (obj10 instanceof GcInfo) {
                    gcInfo = (GcInfo) obj10;
                } else {
                    gcInfo = null;
                }
                // A success without GcInfo still reports connected, but with no address bundle.
                // onSetupResponse then receives a null info.
                if (gcInfo == null) {
                    wifiP2pChannelWithAuxChannel7.mRadarReporter.reportEndStage(tableId, 42, 1);
                    Log.w("onehop-WifiP2pChannelWithAuxChannel", "onGcConnectResult success, but gcInfo is null");
                    wifiP2pChannelWithAuxChannel7.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED, null);
                    wifiP2pChannelWithAuxChannel7.onSetupResponse(gcConnectResult, null);
                    return;
                }
                wifiP2pChannelWithAuxChannel7.mRadarReporter.reportEndStage(tableId, 42, 1);
                // peerId takes the name from GcInfo. The bundle publishes localId (owner IP from
                // the request) as remoteIp, peerId as localIp, and retryCount (port from the
                // request) as remotePort.
                wifiP2pChannelWithAuxChannel7.peerId = gcInfo.name;
                bundle2.putString("remoteIp", wifiP2pChannelWithAuxChannel7.localId);
                bundle2.putString("localIp", wifiP2pChannelWithAuxChannel7.peerId);
                bundle2.putInt("remotePort", wifiP2pChannelWithAuxChannel7.retryCount);
                // Only this fully populated success path reports the result to ConnDfxUtil.
                ConnDfxUtil.getInstance().onP2pChannelConnectResult(true, gcConnectResult);
                wifiP2pChannelWithAuxChannel7.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED, bundle2);
                wifiP2pChannelWithAuxChannel7.onSetupResponse(gcConnectResult, gcInfo);
                return;
            // Client removal result. It behaves like type 6, but the result is also passed on as
            // disConnReason.
            case 8:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel8 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap6 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel8);
                int gcRemoveResult = message.arg1;
                TextHelper.logDebugStringInt("onGcRemoveResult is ", gcRemoveResult, "onehop-WifiP2pChannelWithAuxChannel");
                if (gcRemoveResult == -1 || gcRemoveResult == -4) {
                    wifiP2pChannelWithAuxChannel8.notifyStatus(2);
                }
                Bundle bundle3 = new Bundle();
                bundle3.putInt("disConnReason", gcRemoveResult);
                wifiP2pChannelWithAuxChannel8.notifyConnectState(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, bundle3);
                return;
            // Local Wi-Fi configuration change with bytes in obj. The bytes are wrapped with id 2
            // and the current Wi-Fi channel as width, then sent to the peer under code 2.
            case 9:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel9 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap7 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel9);
                LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "handleSelfWifiCfgChange");
                if (((ModelChannel) wifiP2pChannelWithAuxChannel9.peerInfo.channel) == null) {
                    Log.e("onehop-WifiP2pChannelWithAuxChannel", "handleSelfWifiCfgChange, model channel is null");
                    return;
                } else if (!(message.obj instanceof byte[])) {
                    Log.e("onehop-WifiP2pChannelWithAuxChannel", "handleSelfWifiCfgChange, msg.obj type is wrong");
                    return;
                } else {
                    BinaryPayloadMessage binaryPayloadMessage = new BinaryPayloadMessage();
                    binaryPayloadMessage.width = WifiUtils.getWifiChannel(wifiP2pChannelWithAuxChannel9.context);
                    binaryPayloadMessage.id = 2;
                    binaryPayloadMessage.data = (byte[]) message.obj;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "), binaryPayloadMessage.width, "onehop-WifiP2pChannelWithAuxChannel");
                    wifiP2pChannelWithAuxChannel9.sendMessage(2, 0, 0, binaryPayloadMessage);
                    return;
                }
            // Peer configuration notice. With the feature off, only the channel number in arg2 is
            // kept on the negotiator. With it on, arg1 and the byte payload go to the handoff
            // manager, and a non-zero return is only logged.
            case 10:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel10 = this.holder.owner.channel;
                HashMap<Integer, Integer> hashMap8 = WifiP2pChannelWithAuxChannel.errorCodeMap;
                Objects.requireNonNull(wifiP2pChannelWithAuxChannel10);
                LogUtils.logInfo("onehop-WifiP2pChannelWithAuxChannel", "handlePeerWifCfgNotice, cfgType:" + message.arg1);
                if (!wifiP2pChannelWithAuxChannel10.isFeatureEnabled()) {
                    if (wifiP2pChannelWithAuxChannel10.peerConfig != null) {
                        wifiP2pChannelWithAuxChannel10.peerConfig.remoteChannel = message.arg2;
                        return;
                    }
                    return;
                } else if (!(message.obj instanceof byte[])) {
                    return;
                } else {
                    if (WifiP2pHandoffManager.setPeerCfgInfo(wifiP2pChannelWithAuxChannel10.context, message.arg1, (byte[]) message.obj) != 0) {
                        Log.e("onehop-WifiP2pChannelWithAuxChannel", "setPeerWifiCfgInfo fail");
                        return;
                    }
                    return;
                }
            // Connect command. It needs the state machine, negotiator and peerInfo, and is dropped
            // with a log if any of them is missing.
            case 11:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel11 = this.holder.owner.channel;
                WifiP2pPhyStateMachine wifiP2pPhyStateMachine6 = wifiP2pChannelWithAuxChannel11.stateMachine;
                if (wifiP2pPhyStateMachine6 == null || wifiP2pChannelWithAuxChannel11.peerConfig == null || wifiP2pChannelWithAuxChannel11.peerInfo == null) {
                    Log.e("onehop-WifiP2pChannelWithAuxChannel", "connect but object not init");
                    return;
                }
                // Maps the physical state to a connect state: GoState and GcState count as
                // connected, InitState as disconnected, and any other state as connecting. Only
                // the disconnected result starts a new attempt.
                WifiP2pPhyStateMachine.State phyState = wifiP2pPhyStateMachine6.currentState;
                OnehopChannelConstants.OnehopConnectState onehopConnectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED;
                if (!(phyState instanceof WifiP2pPhyStateMachine.GoState)) {
                    if (phyState instanceof WifiP2pPhyStateMachine.GcState) {
                        onehopConnectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED;
                    } else if (phyState instanceof WifiP2pPhyStateMachine.InitState) {
                        onehopConnectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED;
                    } else {
                        onehopConnectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING;
                    }
                }
                // When already connected, the stored addresses are reported again in the same
                // remoteIp/localIp orientation as the success paths, and nothing is restarted.
                if (onehopConnectState == OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED) {
                    Log.w("onehop-WifiP2pChannelWithAuxChannel", "receive connect command when phy channel is connected, it's abnormal");
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("localIp", wifiP2pChannelWithAuxChannel11.peerId);
                    bundle4.putString("remoteIp", wifiP2pChannelWithAuxChannel11.localId);
                    wifiP2pChannelWithAuxChannel11.notifyConnectState(onehopConnectState, bundle4);
                    return;
                } else if (onehopConnectState == OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING) {
                    Log.w("onehop-WifiP2pChannelWithAuxChannel", "receive connect command when phy channel is connecting, it's abnormal");
                    wifiP2pChannelWithAuxChannel11.notifyConnectState(onehopConnectState, null);
                    return;
                } else {
                    // Reached only from InitState. A role other than GO or GO_PREFER sends the
                    // capability notifications and waits for the peer. As owner, the bit value 2
                    // in peerInfo.code diverts to notifyStatus(3): codes 3 and 10 do, code 8 does
                    // not.
                    PhysicalChannelInfo.WifiP2pRoleConfigType roleConfig = wifiP2pChannelWithAuxChannel11.roleConfig;
                    if (!(roleConfig == PhysicalChannelInfo.WifiP2pRoleConfigType.P2P_ROLE_GO || roleConfig == PhysicalChannelInfo.WifiP2pRoleConfigType.P2P_ROLE_GO_PREFER)) {
                        wifiP2pChannelWithAuxChannel11.notifyLocalDeviceSupport();
                        wifiP2pChannelWithAuxChannel11.notifyBluetoothName();
                        wifiP2pChannelWithAuxChannel11.notifyWifiConnectionInfo();
                        wifiP2pChannelWithAuxChannel11.notifyStatus(1);
                        return;
                    }
                    if ((wifiP2pChannelWithAuxChannel11.peerInfo.code & 2) == 2) {
                        wifiP2pChannelWithAuxChannel11.notifyStatus(3);
                        return;
                    } else {
                        wifiP2pPhyStateMachine6.sendMessage(3, 0, wifiP2pChannelWithAuxChannel11.peerConfig.getRecommendFrequency(wifiP2pChannelWithAuxChannel11.isFeatureEnabled()));
                        return;
                    }
                }
            // Any unlisted msgType disconnects by removing the group or client link that matches
            // the current state, then reports status 2. Without a state machine, nothing happens.
            default:
                WifiP2pChannelWithAuxChannel wifiP2pChannelWithAuxChannel12 = this.holder.owner.channel;
                WifiP2pPhyStateMachine wifiP2pPhyStateMachine7 = wifiP2pChannelWithAuxChannel12.stateMachine;
                if (wifiP2pPhyStateMachine7 != null) {
                    if (wifiP2pPhyStateMachine7.currentState instanceof WifiP2pPhyStateMachine.GoState) {
                        wifiP2pPhyStateMachine7.sendRemoveGo();
                    } else {
                        wifiP2pPhyStateMachine7.sendRemoveGc();
                    }
                    wifiP2pChannelWithAuxChannel12.notifyStatus(2);
                    return;
                }
                return;
        }
    }
}
