/*
 * Receives TLV items from a ModelChannel and dispatches each by tag through a fixed table to a
 * BtMessageDispatcher or a net-share handler. It also drives an HwWifiConnector that creates and
 * removes the Wi-Fi P2P group owner; that connector's event handler posts the group-owner setup
 * request to the peer. startGroupOwner chooses the group frequency. It takes a valid recommended
 * channel when the feature allows one. Otherwise it works from the station Wi-Fi channel, the
 * country code and 5 GHz support, and reports "wifiP2pUnsupport4G" when no frequency is left.
 * Other methods send setup results, channel lists, the pad name and connection info over the same
 * channel.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff15.HandoffManager;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import app.projection.device.OneHopDeviceStatus;
import app.tlv.TlvItem;

import handoff.auth.ParcelReceiver;
import handoff.garnetor.AllConnectAdapter;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff4.ThreadPoolUtil;
import handoff7.SysStateManager;
import handoff8.CreateGroupCallback;
import handoff8.HandoffActionConsumer;
import handoff8.HwWifiConnector;

import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.Note;

import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import com.huawei.android.net.wifi.WifiManagerCommonEx;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class HandoffWifiConnClient extends ParcelReceiver {
    /**
     * Receives connector events: what 0 carries a ConnWifiP2pSetupRequest to forward to the peer,
     * and what 1 signals group-owner creation failure.
     */
    public final Handler messageHandler;
    /**
     * Null when no Wi-Fi connector was built, and after stop; the Wi-Fi methods below then do
     * nothing.
     */
    public HwWifiConnector connector;
    public Map<Integer, Consumer<TlvItem>> parcelableHandlers;
    public GoActionListener goActionListener;

    public HandoffWifiConnClient(Context context, ModelChannel modelChannel) {
        super(context, modelChannel);
        // The no-argument Handler binds to the constructing thread's Looper, so this client must
        // be built on a thread that has one.
        messageHandler = new Handler() {
            @Override
            public final void handleMessage(Message data) {
                boolean sendFailed = false;
                switch (data.what) {
                    case 0:
                        // Any other object under what 0 is ignored without logging.
                        if (data.obj instanceof ConnWifiP2pSetupRequest) {
                            ConnWifiP2pSetupRequest wifiConfig = (ConnWifiP2pSetupRequest) data.obj;
                            ModelChannel targetChannel = HandoffWifiConnClient.this.channel;
                            if (targetChannel != null && wifiConfig != null) {
                                // The write is posted to the shared thread pool rather than done
                                // on the handler thread.
                                ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(targetChannel, wifiConfig);
                                LogUtils.logInfo("handoff BtConnClient",
                                        "sendWifiP2pGOInfo end. channel is " + HandoffWifiConnClient.this.channel);
                            } else {
                                Log.e("handoff BtConnClient", "dont send wifiConfig. wifiConfig: " + wifiConfig
                                        + " modelChannel: " + HandoffWifiConnClient.this.channel);
                                // Set only when the channel or request is null; it triggers the
                                // error log below, which carries the message code.
                                sendFailed = true;
                            }
                        }
                        break;
                    case 1:
                        Log.e("handoff BtConnClient", "create GO fail!");
                        break;
                    default:
                        break;
                }
                if (sendFailed) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handle msg error! msg: "), data.what,
                            "handoff BtConnClient");
                }
            }
        };

        // Maps each known tag to a BtMessageDispatcher for this client with selector 0 to 9, each
        // used once; tag 9858 goes to the net-share response consumer instead. The map is
        // unmodifiable after construction.
        parcelableHandlers = Collections.unmodifiableMap(new HashMap<Integer, Consumer<TlvItem>>() {
            {
                put(259, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        0));
                put(386, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        2));
                put(5377, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        3));
                put(5121, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        4));
                put(1793, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        5));
                put(1666, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        6));
                put(1538, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        7));
                put(258, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        8));
                put(8449, new BtMessageDispatcher(HandoffWifiConnClient.this,
                        9));
                put(9858, HandoffActionConsumer.NET_SHARE_RESPONSE);
                put(5633, new BtMessageDispatcher(HandoffWifiConnClient.this, 1));
            }
        });

        goActionListener = new GoActionListener();

        // The channel starts paused when the adapter reports type C, and running otherwise.
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            channel.setPaused(true);
        } else {
            channel.setPaused(false);
        }

        // A connector is built only when the last connected device type is not 1 and USB is not
        // connected; with USB connected the field stays at its default null.
        if (HandoffManager.getInstance().getLastConnectDeviceType(context) != 1) {
            if (!HandoffSinkConnManager.getInstance().usbConnected) {
                HwWifiConnector newConnector = new HwWifiConnector(this.context, goActionListener);
                connector = newConnector;
                // 设置事件回调处理句柄
                newConnector.handler = messageHandler;
                // 设置空P2P回调
                newConnector.p2pListener = new EmptyConnectListener();
            }
        } else {
            connector = null;
        }
    }

    @Override
    public final void onDataReceived(TlvItem data) {
        int tag = data.getTag();

        LogUtils.logInfo("handoff BtConnClient", "SecConnectServer get data. msg: " + data + " id: " + tag);

        // Unknown tags are logged with their code and dropped; no exception reaches the channel.
        Consumer<TlvItem> handler = parcelableHandlers.get(tag);
        if (handler != null) {
            handler.accept(data);
        } else {
            SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", tag, "handoff BtConnClient");
        }
    }

    @Override
    public final void stop() {
        // Stops the parcel receiver first, then asynchronously removes the P2P group and resets
        // every piece of connector and recovery channel state to its empty value.
        super.stop();

        HwWifiConnector activeConnector = connector;
        if (activeConnector != null) {
            LogUtils.logInfo("handoff-HwWifiConnector", "stop. " + activeConnector);
            WifiP2pHandoffManager.getInstance(activeConnector.context)
                    .removeGroup(activeConnector.actionListener, false);
            // Clears the global P2P listener so no further P2P events are delivered while the
            // connector is gone.
            SysStateManager.getInstance().wifiP2pListener = null;
                        activeConnector.sourceSupport5G = false;
            activeConnector.channel = -1;
            HandoffSinkRecoveryManager.getInstance().sinkWifiChannel = -1;
            activeConnector.channels = null;
            activeConnector.p2pInfo = null;
            activeConnector.awaitingP2pInfo = false;
            WifiP2pHandoffManager.unregisterCfgCallback(activeConnector.context);
            // Dropping the connector turns later removeGroup, maintainP2pConnection and
            // startGroupOwner calls into no-ops.
            connector = null;
        }
    }

    /**
     * Unlike stop, keeps the connector and its channel data and clears only the P2P info; sync is
     * passed through to the group removal.
     */
    public final void removeGroup(boolean sync) {
        HwWifiConnector activeConnector = connector;
        if (activeConnector != null) {
            LogUtils.logInfo("handoff-HwWifiConnector", "removeGroup");
            WifiP2pHandoffManager.getInstance(activeConnector.context)
                    .removeGroup(activeConnector.actionListener, sync);
            activeConnector.p2pInfo = null;
        }
    }

    /**
     * Sends cfgType as the message id with the raw bytes; nothing is sent when the channel is
     * null.
     */
    public final void notifyWifiConnectionInfo(int cfgType, byte[] channelData) {
        if (channel != null) {
            BinaryPayloadMessage msg = new BinaryPayloadMessage();
            msg.id = cfgType;
            msg.data = channelData;
            TextHelper.logDebugStringInt("notifyWifiConnectionInfo, cfgType:", cfgType, "handoff BtConnClient");
            channel.send(msg);
        }
    }

    /**
     * Sends the name in a Note; nothing is sent when the channel is null.
     */
    public final void sendPadNameInfo(String name) {
        TextHelper.logDebugStrings("sendPadNameInfoNotification, devName:", name, "handoff BtConnClient");
        ModelChannel targetChannel = channel;
        if (targetChannel != null) {
            Note note = new Note();
            note.text = name;
            targetChannel.send(note);
        }
    }

    /**
     * Posted to the thread pool writer instead of sent on the caller's thread.
     */
    public final void sendWifiP2pSetupResponse(ConnWifiP2pSetupResponse response) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("sendWifiP2pSetupResponse: response "),
                response.result, "handoff BtConnClient");
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(this.channel, response);
    }

    /**
     * Tells the peer the P2P setup ended: result 0 for success, -1 for failure.
     */
    public final void notifySetupResult(boolean success) {
        ConnWifiP2pSetupResponse response = new ConnWifiP2pSetupResponse();
        response.result = success ? 0 : -1;
        sendWifiP2pSetupResponse(response);
    }

    /**
     * Sends the pad's usable P2P channels (2.4 GHz in secondary, 5 GHz in primary) to the peer.
     */
    public final void sendPadSupportWifiChannelNotify(IndexPair channels) {
        ModelChannel targetChannel = channel;
        if (targetChannel != null) {
            targetChannel.send(channels);
        }
    }

    /**
     * With keep true an already connected P2P group is reused: its next info is taken for the
     * connect request instead of creating a new group.
     */
    public final void maintainP2pConnection(boolean keep) {
        HwWifiConnector activeConnector = connector;
        if (activeConnector != null) {
            activeConnector.awaitingP2pInfo = keep;
        }
    }

    public final void startGroupOwner() {
        LogUtils.logInfo("handoff BtConnClient", "start Go.");
        HwWifiConnector groupConnector = this.connector;
        // Without a connector no group is created and no failure is reported.
        if (groupConnector == null) {
            return;
        }
        LogUtils.logInfo("handoff-HwWifiConnector", "create WIFI P2P Group.");
        // The P2P channel and connection handler are fetched before frequency selection and used
        // at the end.
        WifiP2pManager.Channel p2pChannel = WifiP2pHandoffManager.getInstance(groupConnector.context).channel;
        HandoffSinkConnManager.ConnHandler connHandler = HandoffSinkConnManager.getConnHandler();

        int recommendChannel;
        // A recommended channel is queried only when the feature flag is on for this device type
        // and 2.4 GHz P2P is supported.
        if (AppLogger.isFeatureEnabled(1, 16777216L, OneHopDeviceStatus.getRunningDeviceType()) && !CommUtils.isP2p24GUnsupported()) {
            recommendChannel = WifiP2pHandoffManager.queryRecommendChannel(groupConnector.context);
            // A recommendation that is neither a 5 GHz nor a 2.4 GHz channel is replaced by -1,
            // which falls through to the station-based choice.
            if (CommUtils.isWifi5GhzChannel(recommendChannel) || CommUtils.isWifi24GhzChannel(recommendChannel)) {
                TextHelper.logDebugStringInt("get recommend channel:", recommendChannel, "handoff-HwWifiConnector");
            } else {
                TextHelper.logDebugStringInt("invalid recommend channel:", recommendChannel,
                        "handoff-HwWifiConnector");
                recommendChannel = -1;
            }
        } else {
            LogUtils.logInfo("handoff-HwWifiConnector", "unsupport dbac opt");
            recommendChannel = -1;
        }

        Optional<String> freq;
        if (recommendChannel != -1) {
            freq = Optional.of(Integer.toString(CommUtils.channelToFrequency(recommendChannel)));
        } else {
            Context connectorContext = groupConnector.context;
            // Counts Wi-Fi as connected only when the supplicant state is COMPLETED and the DHCP
            // address is not zero; a null context, manager or connection info counts as not
            // connected.
            boolean isWifiConnected;
            if (connectorContext == null) {
                Log.e("Handoff-CommUtils", "context is null !");
                isWifiConnected = false;
            } else {
                Object systemService = connectorContext.getSystemService("wifi");
                if (systemService instanceof WifiManager) {
                    WifiManager manager = (WifiManager) systemService;
                    WifiInfo connectionInfo = manager.getConnectionInfo();
                    if (connectionInfo == null) {
                        Log.e("Handoff-CommUtils", "getIsWifiConnected : wifiInfo is null ! ");
                        isWifiConnected = false;
                    } else {
                        LogUtils.logInfo("Handoff-CommUtils",
                                TextHelper.startBuilder("wifiInfo getSupplicantState = ")
                                        .append(connectionInfo.getSupplicantState()).toString());
                        isWifiConnected = connectionInfo.getSupplicantState() == SupplicantState.COMPLETED;
                        // A null DHCP info leaves the supplicant-based result unchanged.
                        if (manager.getDhcpInfo() != null && manager.getDhcpInfo().ipAddress == 0) {
                            LogUtils.logInfo("Handoff-CommUtils", "wifiManager dhcp ipAddress is zero");
                            isWifiConnected = false;
                        }
                    }
                } else {
                    Log.e("Handoff-CommUtils", "getIsWifiConnected : wifiManager is null");
                    isWifiConnected = false;
                }
            }

            int sinkChannel;
            if (isWifiConnected) {
                // Station channel derived from the current frequency; -1 when not connected.
                sinkChannel = CommUtils.frequencyToChannel(CommUtils.getWifiFrequency(groupConnector.context));
            } else {
                sinkChannel = -1;
            }
            // The sink channel, -1 included, is reported to the recovery manager as message 21
            // before choosing.
            HandoffSinkRecoveryManager.getInstance().sendRecoveryMessage(21, sinkChannel);
            // May be null; the preferred-list search checks for that, and the string conversions
            // receive it as is.
            int[] channelListFor5G = WifiManagerCommonEx.getChannelListFor5G();

            // Country code is read through reflection on WifiManager
            boolean isCountryJp = true;
            Object wifiService = OneHopApplication.themeContext.getSystemService("wifi");
            if (wifiService instanceof WifiManager) {
                WifiManager manager = (WifiManager) wifiService;
                try {
                    Object countryCode = WifiManager.class.getDeclaredMethod("getCountryCode").invoke(manager);
                    if (!(countryCode instanceof String) || !"JP".equals((String) countryCode)) {
                        isCountryJp = false;
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                        | InvocationTargetException | IllegalArgumentException e) {
                    Log.e("Handoff-CommUtils", "Exception occurred when isCountryJP.");
                    isCountryJp = false;
                }
            } else {
                isCountryJp = false;
            }

            // With the JP code the 5 GHz preference below is skipped: either the 2.4 GHz rejection
            // applies, or chooseP2pFrequency gets the sink and source channels directly.
            if (isCountryJp) {
                int sourceChannel = groupConnector.channel;
                if (CommUtils.isP2p24GUnsupported() && CommUtils.isWifi24GhzChannel(sinkChannel)) {
                    LogUtils.logInfo("handoff-HwWifiConnector", "sink connect 4G wifi");
                    freq = Optional.empty();
                } else {
                    freq = groupConnector.chooseP2pFrequency(sinkChannel, sourceChannel);
                }
            } else if (CommUtils.isP2p24GUnsupported() && CommUtils.isWifi24GhzChannel(sinkChannel)) {
                LogUtils.logInfo("handoff-HwWifiConnector", "sink connect 4G wifi");
                freq = Optional.empty();
            } else if (groupConnector.sourceSupport5G && EmuiUtils.is5GHzSupported(groupConnector.context)) {
                String sinkFreq;
                if (sinkChannel != -1 && CommUtils.isWifi5GhzChannel(sinkChannel)
                        && (sinkFreq = CommUtils.channelToFrequencyString(sinkChannel, channelListFor5G)) != null) {
                    LogUtils.logInfo("handoff-HwWifiConnector", "choose5GFreq: sink freq: " + sinkFreq);
                    freq = Optional.of(sinkFreq);
                } else {
                    int sourceChannel = groupConnector.channel;
                    String sourceFreq;
                    if (sourceChannel != -1 && CommUtils.isWifi5GhzChannel(sourceChannel)
                            && (sourceFreq = CommUtils.channelToFrequencyString(groupConnector.channel,
                            channelListFor5G)) != null) {
                        LogUtils.logInfo("handoff-HwWifiConnector", "choose5GFreq: source freq: " + sourceFreq);
                        freq = Optional.of(sourceFreq);
                    } else {
                        int[] sourceChannels = groupConnector.channels;
                        if (sourceChannels != null && sourceChannels.length > 0) {
                            int[] preferredChannels = HwWifiConnector.WIFI_LEVELS;
                            String preferredFreq;
                            if (channelListFor5G != null) {
                                List<Integer> sourceList = new ArrayList<>();
                                for (int value : sourceChannels) {
                                    sourceList.add(Integer.valueOf(value));
                                }
                                List<Integer> commonList = new ArrayList<>();
                                for (int value : channelListFor5G) {
                                    commonList.add(Integer.valueOf(value));
                                }
                                List<Integer> preferredList = new ArrayList<>();
                                // Only the first four WIFI_LEVELS entries are considered, so the
                                // array must hold at least four.
                                for (int index = 0; index < 4; index++) {
                                    preferredList.add(Integer.valueOf(preferredChannels[index]));
                                }
                                // retainAll keeps each list's own order: commonList holds the
                                // local 5 GHz channels the source also lists, and preferredList
                                // holds the WIFI_LEVELS entries found in commonList.
                                commonList.retainAll(sourceList);
                                preferredList.retainAll(commonList);
                                int preferred;
                                // The last element wins. For example, with commonList [36, 149]
                                // and no WIFI_LEVELS entry among them, channel 149 is converted to
                                // its frequency.
                                if (!preferredList.isEmpty()) {
                                    preferred = CommUtils.channelToFrequency(
                                            preferredList.get(preferredList.size() - 1));
                                } else if (!commonList.isEmpty()) {
                                    preferred = CommUtils.channelToFrequency(commonList.get(commonList.size() - 1));
                                } else {
                                    LogUtils.checkModuleLoggable("Handoff-CommUtils");
                                    preferred = -1;
                                }
                                if (preferred != -1) {
                                    preferredFreq = String.valueOf(preferred);
                                } else {
                                    // An empty string means no common channel was found, which
                                    // sends the choice on to chooseP2pFrequency below.
                                    preferredFreq = "";
                                }
                            } else {
                                Log.w("Handoff-CommUtils", "getPreferredFreq somthing is null");
                                preferredFreq = "";
                            }
                            if (!preferredFreq.isEmpty()) {
                                LogUtils.logInfo("handoff-HwWifiConnector",
                                        "choose5GFreq in list, preferredFreq: " + preferredFreq);
                                freq = Optional.of(preferredFreq);
                            } else {
                                freq = groupConnector.chooseP2pFrequency(sinkChannel, groupConnector.channel);
                            }
                        } else {
                            freq = groupConnector.chooseP2pFrequency(sinkChannel, groupConnector.channel);
                        }
                    }
                }
            } else {
                freq = groupConnector.chooseP2pFrequency(sinkChannel, groupConnector.channel);
            }
        }

        // Empty when a 2.4 GHz station channel was rejected above, or when chooseP2pFrequency
        // returns none; the failure is sent only if a connection handler exists.
        if (!freq.isPresent()) {
            if (connHandler != null) {
                connHandler.sendFailMessage("wifiP2pUnsupport4G");
            }
        } else {
            LogUtils.logInfo("handoff-HwWifiConnector",
                    TextHelper.startBuilder("HandoffConnectTime Sink: [Wifi p2p] magiclinkCreateGroup time=")
                            .append(CommUtils.getElapsedMillis()).toString());
            WifiP2pHandoffManager.getInstance(groupConnector.context);
            // Creates the group owner on the chosen frequency string; CreateGroupCallback receives
            // the result for this connector.
            WifiP2pHandoffManager.createGo(p2pChannel, freq.get(), new CreateGroupCallback(groupConnector));
        }
    }
}
