/*
 * Routes decoded TLV items received through HandoffWifiConnClient to the sink-side managers. Each
 * instance is fixed to one message kind by type and checks the item's concrete class first. A
 * match then updates the client's connector, posts a Message to the HandoffSinkP2pConnManager,
 * HandoffSinkConnManager, HandoffSinkRecoveryManager or ShareScreenManager handler, or replies on
 * the client's channel. An item of the wrong class is ignored after at most a log line. Each post
 * is skipped when its target handler is null, so items arriving before that manager has a handler
 * are dropped.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.handoff11.AppLogger;
import app.projection.device.OneHopDeviceStatus;
import app.tlv.TlvItem;
import wifi.ApInfoConverter;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;
import handoff.protocol.P2pDisconnectRequest;
import handoff.protocol.P2pDisconnectResponse;
import handoff.sink.screen.ShareScreenManager;
import handoff.garnetor.AllConnectAdapter;
import handoff8.HwWifiConnector;
import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.Note;
import protocol.Notice;
import protocol.Settings2;
import app.handoff15.HandoffManager;
import handoff10.HandoffWifiAccepter;
import util.CommUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.function.Consumer;

/**
 * Handles one kind of received BT message, selected by {@code type}.
 */
public final class BtMessageDispatcher implements Consumer<TlvItem> {

    /**
     * Picks the branch in accept: 0 setup command, 1 device name, 2 setup response, 3 supported
     * channels, 4 WLAN info, 5 cancel pair, 6 disconnect response, 7 disconnect request, 8 setup
     * request, and any other value peer AP info.
     */
    public final int type;

    /**
     * Supplies the context, channel and connector that the branches read or write.
     */
    public final HandoffWifiConnClient owner;

    public BtMessageDispatcher(HandoffWifiConnClient owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void accept(TlvItem t) {
        switch (type) {
            case 0: {
                HandoffWifiConnClient client = owner;
                LogUtils.logInfo("handoff BtConnClient", "HANDOFF_CONN_WIFIP2P_SETUP_COMMAND.");
                // A mismatched class means the item is dropped without a reply, though the log
                // line above is still written.
                if (t instanceof HandoffSetupCommand) {
                    HandoffSetupCommand command = (HandoffSetupCommand) t;
                    LogUtils.logInfo("handoff BtConnClient",
                            new StringBuilder().append("HandoffConnWifiP2pSetupCommand. channel is ").append(client.channel)
                                    .append(" ctrl_code: ").append(command.ctrlCode).toString());
                    Handler handler = HandoffSinkP2pConnManager.getHandler();
                    if (handler != null) {
                        // The command travels as Message.obj under code 1, so it is processed
                        // later on that handler's thread rather than inside accept.
                        handler.sendMessage(handler.obtainMessage(1, command));
                    }
                    LogUtils.logInfo("handoff BtConnClient",
                            new StringBuilder().append("HandoffConnWifiP2pSetupCommand end. channel is ").append(client.channel).toString());
                }
                return;
            }
            case 1: {
                HandoffWifiConnClient client = owner;
                if (t instanceof Note) {
                    Note note = (Note) t;
                    // The name is stored before the null check below, so the store happens even
                    // when the name is null or the share-screen handler is absent.
                    HandoffManager.getInstance().setRemotePairedDevicesName(client.context, note.text);
                    ShareScreenManager screenManager = ShareScreenManager.getInstance();
                    String deviceName = note.text;
                    LogUtils.logInfo("HANDoff-SinkShareScreenManager", "sendDeviceName");
                    if (deviceName == null) {
                        Log.e("HANDoff-SinkShareScreenManager", "sendDeviceName is null");
                    } else {
                        Handler handler = screenManager.handler;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(
                                    OnehopSdkServiceMessage.MESSAGE_UPDATE_CONNECTED_DEVICE_NAME.getMsgCode(), deviceName));
                        }
                    }
                }
                return;
            }
            case 2: {
                HandoffWifiConnClient client = owner;
                LogUtils.logInfo("handoff BtConnClient", "CONN_WIFIP2P_SETUP_RESPONSE");
                if (t instanceof ConnWifiP2pSetupResponse) {
                    ConnWifiP2pSetupResponse response = (ConnWifiP2pSetupResponse) t;
                    LogUtils.logInfo("handoff BtConnClient",
                            new StringBuilder().append("onRecvWifiP2pSetupResponse. channel is ").append(client.channel)
                                    .append(" response: ").append(response.result).toString());
                    Handler handler = HandoffSinkP2pConnManager.getHandler();
                    if (handler != null) {
                        // Same hand-off as the setup command, but under code 5 with the response
                        // object as obj.
                        handler.sendMessage(handler.obtainMessage(5, response));
                    }
                }
                return;
            }
            case 3: {
                HandoffWifiConnClient client = owner;
                LogUtils.logInfo("handoff BtConnClient", "HANDOFF_PHONE_WIFI_SUPORT_CHANNEL_NOTIFY");
                if (t instanceof IndexPair) {
                    IndexPair notify = (IndexPair) t;
                    LogUtils.logInfo("handoff BtConnClient",
                            new StringBuilder().append("onRecvHandoffPhoneWifiSupportChannelNotify").append(client.channel).toString());
                    HwWifiConnector info = client.connector;
                    if (info != null) {
                        int[] channels = notify.primary;
                        if (channels != null) {
                            // Cloning gives the connector its own array, so later writes to the
                            // received array do not change it; a null array leaves both fields as
                            // they were.
                            info.channels = channels.clone();
                            // The source's 5 GHz channels travel in primary.
                            info.sourceSupport5G = channels.length > 0;
                        }
                    }
                }
                return;
            }
            case 4: {
                HandoffWifiConnClient client = owner;
                LogUtils.logInfo("handoff BtConnClient", "HANDOFF_CONN_WLAN_INFO_UPDATE_NOTIFY");
                if (t instanceof BinaryPayloadMessage) {
                    BinaryPayloadMessage notify = (BinaryPayloadMessage) t;
                    LogUtils.logInfo("handoff BtConnClient",
                            new StringBuilder().append("onRecvWifiConnectionInfoNotify").append(client.channel).toString());
                    HwWifiConnector info = client.connector;
                    if (info != null && notify != null) {
                        // The width field carries a channel number. It is stored in the connector
                        // here and, through message 20 below, becomes
                        // HandoffSinkRecoveryManager.sourceWifiChannel.
                        info.channel = notify.width;
                        // The raw payload is forwarded only when it is present and the feature
                        // check passes; id travels in arg1 and data in obj under code 17.
                        if (notify.data != null && AppLogger.isFeatureEnabled(1, 16777216L,
                                OneHopDeviceStatus.getRunningDeviceType())) {
                            Handler handler = HandoffSinkP2pConnManager.getHandler();
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(17, notify.id, 0, notify.data));
                            }
                        }
                        // Runs whether or not the payload was forwarded. The recovery handler
                        // records the channel and, unless a recovery is running, restarts the
                        // 30-second channel judgment.
                        HandoffSinkRecoveryManager.getInstance().sendRecoveryMessage(20, notify.width);
                    }
                }
                return;
            }
            case 5: {
                HandoffWifiConnClient client = owner;
                if (t instanceof Notice) {
                    long brMac = ((Notice) t).timestamp;
                    // A value of 0 counts as a match; any other value must equal the local BT MAC
                    // converted to a long. Example: 0 goes on to cancel the pair, while a nonzero
                    // value that differs from the local MAC is only logged.
                    if (brMac != 0L && brMac != CommUtils.strMacToLong(CommUtils.getLocalBtMac(client.context))) {
                        Log.w("handoff BtConnClient", "br mac address not correct, no need handle");
                    } else {
                        LogUtils.logInfo("handoff BtConnClient", "Going to cancel pair");
                        Handler handler = HandoffSinkConnManager.getConnHandler();
                        if (handler != null) {
                            // The cancel reason is sent as the enum constant's name string under
                            // code 11 on the connection handler.
                            handler.sendMessage(handler.obtainMessage(11,
                                    OnehopAssistantUtil.UserCancelType.SOURCE_CANCEL.name()));
                        }
                    }
                }
                return;
            }
            case 6: {
                if (t instanceof P2pDisconnectResponse) {
                    P2pDisconnectResponse response = (P2pDisconnectResponse) t;
                    Handler handler = HandoffSinkRecoveryManager.getInstance().recoveryHandler;
                    // Only response code 0 is passed on, as message 24, which makes the recovery
                    // handler send SWITCH_ACK to the assistant service. Any other code sends
                    // nothing, so neither ACK nor NACK follows.
                    if (handler != null && response.responseCode == 0) {
                        handler.sendEmptyMessage(24);
                    }
                }
                return;
            }
            case 7: {
                HandoffWifiConnClient client = owner;
                if (t instanceof P2pDisconnectRequest) {
                    // Group removal, IP release and the disconnected service message run only when
                    // isTypeC() is true.
                    if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                        Context context = client.context;
                        String gcAddress = HandoffManager.getInstance().getLastGcIface(context);
                        // "none" is the marker written right after a removal, so a repeated
                        // disconnect request finds nothing left to remove.
                        if (gcAddress != null && !gcAddress.isEmpty() && !gcAddress.equals("none")) {
                            HandoffWifiAccepter.removeGcGroup(context, gcAddress);
                            WifiP2pHandoffManager.releaseIpAddr(gcAddress);
                            HandoffManager.getInstance().setLastGcIface(context, "none");
                            LogUtils.logInfo("HandoffWifiAccepter", "removeSavedP2pNetwork remove already exist gc:" + gcAddress);
                        } else {
                            LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                        }
                        HandoffSinkP2pConnManager.getInstance().sendServiceMessage(
                                OnehopSdkServiceMessage.MESSAGE_WIFI_P2P_DISCONNECTED.getMsgCode());
                        BdReportUtil.resetTimeInfo();
                    }
                    // This sits outside the isTypeC branch, so the connected flag is cleared and a
                    // reply is sent for each disconnect request that reaches here.
                    HandoffSinkP2pConnManager.getInstance().mIsWifiP2pConnected = false;
                    P2pDisconnectResponse response = new P2pDisconnectResponse();
                    // The reply reports code 0, the value the type 6 branch treats as success.
                    response.responseCode = 0;
                    client.channel.send(response);
                }
                return;
            }
            case 8: {
                if (t instanceof ConnWifiP2pSetupRequest) {
                    ConnWifiP2pSetupRequest request = (ConnWifiP2pSetupRequest) t;
                    LogUtils.logInfo("handoff BtConnClient", "onRecvWifiP2pSetupRequest.");
                    Handler handler = HandoffSinkP2pConnManager.getHandler();
                    if (handler != null) {
                        // The request is queued as code 9 on the P2P connection handler and is not
                        // answered here.
                        handler.sendMessage(handler.obtainMessage(9, request));
                    }
                }
                return;
            }
            default: {
                HandoffWifiConnClient client = owner;
                LogUtils.logInfo("handoff BtConnClient", "start onRecvPcConnectApInfo");
                if (t instanceof Settings2) {
                    // The received settings are converted to bytes before the platform call.
                    byte[] apInfo = ApInfoConverter.toBytes((Settings2) t);
                    // NoSuchMethodError is caught, so a platform without setPeerWifiCfgInfo logs
                    // an error and drops the info instead of the error escaping accept.
                    try {
                        LogUtils.logInfo("handoff BtConnClient",
                                "onRecvPcConnectApInfo result : " + WifiManagerEx.setPeerWifiCfgInfo(client.context, 1, apInfo));
                    } catch (NoSuchMethodError e) {
                        Log.e("handoff BtConnClient", "onRecvPcConnectApInfo NoSuchMethodError");
                    }
                }
                return;
            }
        }
    }
}
