package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import app.handoff11.AppLogger;
import auth.HiChainServer;
import handoff.betaclub.BetaClubManager;
import ble.AdvertiseTask;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import connector.BaseConnector;
import app.continuity.SinkContinuityManager;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.NcDfxReporter;
import handoff11.HicomApi;
import hichain.HiChainSinkAdapter;
import handoff.garnetor.AllConnectAdapter;
import garnetor.GarnetorConnectionListener;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import app.onehop.AppLifeManager;
import handoff10.BluetoothAccepter;
import handoff10.HandoffBtConnector;
import link.HwBluetoothChannel;
import handoff10.UsbChannel;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.DeviceInfoMessage;
import message.MessageFactory;
import nearby.ConnectInfo;
import pad.MessageSender;
import handoff4.PadCommonUtils;
import pairing.PairMessageFactory;
import parcel.DfxReportMessage;
import app.handoff.message.PcPadConnectStopRequest;
import parcel.TrustChoiceMessage;
import handoff.pin.HandoffConnServer;
import session.HiChainMessageFactory;
import session.HiChainSession;
import stream.ControlChannel;
import handoff7.SysStateManager;
import tasks.DelayedTasks;
import tasks.HiChainConnectTask;
import tasks.SharedCallbacks;
import app.handoff12.HandoffConnMgr;
import app.handoff15.IConnectUtils;
import app.handoff15.UsbUtils;
import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.IpManager;
import util.LogUtils;
import util.PowerKitUtil;

import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.pcassistant.adapter.connection.GarnetorConnector;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.collaboration.util.HashUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandoffSinkConnManager {
    private static final String TAG = "handoff Sink BtConnMgr";

    public static volatile HandoffSinkConnManager instance;

    public long connectTimestamp;

    public HandoffConnServer negotiationConnServer;

    public volatile HandoffBtConnector asyncBtConnector;

    public Context context;

    public HwIconnectBleAdvertisorControl bleAdvertisorControl;

    public ConnHandler connHandler;

    public HandoffSecConnectorClient secConnectorClient;

    public HandoffBtConnector btPairChannelClient;

    public String remoteDeviceId;

    public SecAccepterClient secAccepterClient;

    public HandoffWifiConnClient wifiConnClient;

    public BluetoothAccepter btAccepter;

    public OnehopAssistantService.ServiceHandler mainHandler;

    public String localNameOrPin;

    public HandoffChannel cmdChannel;

    public HandoffSinkP2pConnManager p2pConnManager;

    public String remoteMac;

    public boolean usbConnected;

    public volatile androidx.appcompat.app.n_2 connectCompleteTask;

    public ControlChannel pairBtChannel = null;

    public ControlChannel cmdBtChannel = null;

    public HandoffChannel cmdTransChannel = null;

    /**
     * Both receiver lists are guarded by synchronizing on the list itself.
     */
    public final List<CmdChannelReceiver> cmdChannelReceivers = TextHelper.synchronizedArrayList();

    public final List<DataPathStateReceiver> dataPathStateReceivers = TextHelper.synchronizedArrayList();

    public DeviceInfoMessage deviceInfoMessage = new DeviceInfoMessage();

    public volatile boolean cmdConnected = false;

    public volatile ConnectionStage connectionStage = ConnectionStage.IDLE;

    public AtomicBoolean pinActivityShown = new AtomicBoolean(false);

    public boolean bulkChannelMode = false;

    public Optional<GarnetorConnectionListener> garnetorConnectionListener = Optional.empty();

    public String nearbyRemoteId = null;
    public String nearbyLocalId = null;
    public AtomicInteger attemptCount = new AtomicInteger(0);
    public AtomicBoolean garnetorReady = new AtomicBoolean(false);
    public boolean nearbyEnabled = false;
    public boolean nearbyStarted = false;

    public BluetoothStateListener bluetoothStateListener = BluetoothStateListener.INSTANCE;

    public SinkConnectionEventListener eventListener = new SinkConnectionEventListener(this, 0);

    public HandoffSinkP2pConnManager.P2pConnectCallback p2pCallback =
            new HandoffSinkP2pConnManager.P2pConnectCallback() {

        @Override
        public final void onConnectSuccess(ConnWifiP2pSetupResponse response) {
            LogUtils.logInfo(TAG, "onP2pConnectSuccess");
            Handler handler = HandoffSinkConnManager.this.connHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(19, response));
            }
        }

        @Override
        public final void onConnectFail() {
            LogUtils.logInfo(TAG, "onP2pConnectFail");
            PhonePadSinkConnManager.Holder.INSTANCE.sendFailInfo(FailInfo.FailType.FAIL_TYPE_WIFI.getId(),
                    NcDfxReporter.lastErrorCode);
        }

        @Override
        public final void onRemoteDisconnect() {
            LogUtils.logInfo(TAG, "onRemoteDisconnect");
            PhonePadSinkConnManager.Holder.INSTANCE.reportAbnormalDisconnect("p2pAbnormalDisconnect",
                    FailInfo.FailType.FAIL_TYPE_WIFI.getId());
            Handler mHandler = HandoffSinkConnManager.this.mainHandler;
            if (mHandler != null) {
                mHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_WIFI_DISABLED.getMsgCode()).sendToTarget();
            }
        }

        @Override
        public final void onConnectTimeout() {
            LogUtils.logInfo(TAG, "onP2pConnectTimeout");
            PhonePadSinkConnManager.Holder.INSTANCE.sendFailInfo(FailInfo.FailType.FAIL_TYPE_WIFI.getId(),
                    NcDfxReporter.lastErrorCode);
        }
    };

    /**
     * The order is: close all links and tell the pad, then report, then notify the phone/pad
     * manager.
     */
    public static void notifyConnectFail(HandoffSinkConnManager manager, String failReason) {
        manager.handleConnectFail(failReason);
        DftReporter.Holder.INSTANCE.reportConnectFail(failReason);
        PhonePadSinkConnManager.Holder.INSTANCE.onConnectFail(failReason);
    }

    /**
     * Pending messages 5, 34, 35 and the Garnetor retry are cancelled. Timer 27 is re-armed to 10 s
     * even when the MAC turns out to be invalid.
     */
    public static boolean handleSecPairSuccess(HandoffSinkConnManager manager, String btMac) {
        manager.removeMessage(5);
        manager.removeMessage(34);
        manager.removeMessage(35);
        Handler retryHandler = GarnetorDeviceStateManager.getInstance().retryHandler;
        boolean btConnection = false;
        if (retryHandler != null) {
            retryHandler.removeMessages(0);
        }
        Handler handler = manager.connHandler;
        if (handler != null) {
            handler.removeMessages(27);
            manager.connHandler.sendEmptyMessageDelayed(27, 10000L);
        }
        // A null or empty MAC starts no connection and returns false. The function returns true
        // only when a Bluetooth connect was started.
        if (btMac != null && !"".equals(btMac)) {
            manager.remoteDeviceId = btMac;
            LogUtils.logInfo(TAG, "handleSecPairSuccess");
            HandoffBtConnector connector = manager.btPairChannelClient;
            // The previous pair connector is closed first, so only one connect attempt per manager
            // is in progress.
            if (connector != null) {
                connector.closeSocket();
                manager.btPairChannelClient = null;
            }
            if (manager.connHandler != null && !TrustCirclePadAdapter.getInstance().isAuthDevice()) {
                // Message 6 fires after 20 s unless the device is already authenticated.
                manager.connHandler.removeMessages(6);
                manager.connHandler.sendEmptyMessageDelayed(6, 20000L);
            } else {
                Log.e(TAG, "handleSecPairSuccess mConnHandler = null");
            }
            manager.btPairChannelClient = new HandoffBtConnector("F959A6A0-A895-499D-8C90-F9237D6EE564");
            LogUtils.logInfo(TAG,
                    TextHelper.startBuilder("HandoffConnectTime Sink: [Bt connect start] Bluetooth mSocket.connect... time=")
                    .append(CommUtils.getElapsedMillis()).toString());
            manager.btPairChannelClient.connect(btMac, new SinkConnectionEventListener(manager, 2));
            btConnection = true;
        } else {
            Log.e(TAG, TextHelper.startBuilder("handleSecPairSuccess macAddr error: ")
                    .append(CommUtils.maskBtAddress(btMac)).toString());
        }
        return btConnection;
    }

    /**
     * Double-checked locking. This relies on instance being volatile, so a fully built manager is
     * seen by other threads.
     */
    public static HandoffSinkConnManager getInstance() {
        if (instance == null) {
            Log.w(TAG, "getInstance: instance is null");
            synchronized (HandoffSinkConnManager.class) {
                if (instance == null) {
                    Log.w(TAG, "instance is null");
                    instance = new HandoffSinkConnManager();
                }
            }
        }
        return instance;
    }

    public static ConnHandler getConnHandler() {
        return getInstance().connHandler;
    }

    public final Optional<HandoffSecConnectorClient> onPairChannelConnected(ControlChannel btControlChannel) {
        if (btControlChannel instanceof HwBluetoothChannel) {
            HwBluetoothChannel binaryBtControlChannel = (HwBluetoothChannel) btControlChannel;
            // remoteMac is updated before the duplicate check, so it changes even when the new
            // channel is then rejected.
            remoteMac = binaryBtControlChannel.getRemoteAddress();
            HandoffSecConnectorClient handoffSecClient = onRawChannelConnected(btControlChannel).orElse(null);
            if (handoffSecClient != null) {
                // startTransfer runs only when a client was created, so a channel rejected as a
                // duplicate never starts transferring.
                binaryBtControlChannel.startTransfer();
                return Optional.ofNullable(handoffSecClient);
            }
        }
        return Optional.empty();
    }

    public final Optional<HandoffSecConnectorClient> onRawChannelConnected(ControlChannel hwControlChannel) {
        if (hwControlChannel == null) {
            Log.e(TAG, "HwBluetoothChannel channel null");
            return Optional.empty();
        }

        boolean isBluetooth = pairBtChannel instanceof HwBluetoothChannel
                && hwControlChannel instanceof HwBluetoothChannel;
        boolean isRemoteSameDevice = false;
        if (isBluetooth) {
            HwBluetoothChannel oldChannel = (HwBluetoothChannel) pairBtChannel;
            HwBluetoothChannel newChannel = (HwBluetoothChannel) hwControlChannel;
            String macOld = oldChannel.getRemoteAddress();
            // A second raw channel from the peer already on pairBtChannel is closed and rejected.
            // The address check ignores case, and a null old address never matches.
            if (macOld != null && macOld.equalsIgnoreCase(newChannel.getRemoteAddress())) {
                LogUtils.logInfo(TAG, "isRemoteSameDevice true");
                isRemoteSameDevice = true;
            }
        }

        if (isRemoteSameDevice) {
            hwControlChannel.close();
            return Optional.empty();
        }

        AppLifeManager.getInstance().refreshKeepAlive();
        LogUtils.logInfo(TAG, "on raw channel connected");

        HandoffChannel channel = new HandoffChannel(hwControlChannel);
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel,
                PairMessageFactory.INSTANCE, HicomApi.getConnectFrame());
        HandoffSecConnectorClient client = new HandoffSecConnectorClient(context, modelChannel,
                CommUtils.getBluetoothAddress().orElse(""));
        client.start();

        // When Garnetor is marked ready, the same HandoffChannel is wrapped in a second ModelChannel
        // for a new GarnetorConnector. Any previous connector is stopped first. The flag is then
        // cleared, so each ready signal causes one rebuild only.
        if (garnetorReady.get()) {
            // 根据channel重新创建HiplayConnector
            PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.Holder.INSTANCE;
            synchronized (phonePadManager) {
                LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "readyGarnetorBluetoothConnectSuccess");
                BaseConnector oldConnector = phonePadManager.garnetorConnector;
                if (oldConnector != null) {
                    oldConnector.stop();
                    phonePadManager.garnetorConnector = null;
                }
                ModelChannel garnetorChannel = HandoffConnMgr.buildChannelTransport(channel,
                        PairMessageFactory.INSTANCE, HicomApi.getConnectFrame());
                GarnetorConnector garnetorConnector = new GarnetorConnector(OneHopApplication.themeContext, garnetorChannel);
                phonePadManager.garnetorConnector = garnetorConnector;
                garnetorConnector.listener = new GarnetorConnectorListener(phonePadManager);
                garnetorConnector.start();
                getInstance().setGarnetorReady(false);
            }
        }
        // pairContext is set after client.start(), and Garnetor setup happens before it.
        client.pairContext = new PreemptionResultHandler(this, hwControlChannel, channel, client, 1);
        return Optional.ofNullable(client);
    }

    /**
     * A null MAC keeps the previous remoteMac. Retry counters are reset for the new attempt.
     */
    public final void connectPcWithUsb(String remoteMac) {
        LogUtils.logInfo(TAG, "connect pc with usb");
        // 更新remoteMac
        if (remoteMac != null) {
            this.remoteMac = remoteMac;
        }

        IConnectUtils.notifyCount = 0;
        AppLogger.connectRetryCount = 0;

        if (connHandler != null) {
            connHandler.removeMessages(31);
        }

        UsbConnectionManager usbManager = UsbConnectionManager.Holder.INSTANCE;
        if (!usbManager.isInitialized) {
            Log.e("Handoff-UsbConnectionManager", "not initialized");
        } else {
            LogUtils.logInfo("Handoff-UsbConnectionManager", "open usb p2p");
            // Message 2 on the USB handler is armed for 3 s before the P2P request is made.
            usbManager.handler.removeMessages(2);
            usbManager.handler.sendEmptyMessageDelayed(2, 3000L);
            usbManager.usbP2pCallback = new UsbP2pStateCallback();
            ConnectivityManagerEx.getDefault().requestUsbP2p(usbManager.usbP2pCallback);
        }
        // The stage is set even when the USB manager is not initialized and no request was made.
        connectionStage = ConnectionStage.USB_PHYSICAL_CONNECTING;
    }

    public final void cancelUsbConnection() {
        LogUtils.logInfo(TAG, "cancel usb connection");
        UsbConnectionManager.Holder.INSTANCE.close();
        connHandler.removeMessages(18);
        // A USB pair channel is closed directly. Otherwise the PC is only told the disconnect is
        // done.
        if (pairBtChannel instanceof UsbChannel) {
            closeAllPairChannels(pairBtChannel);
        } else {
            PcPadConnManager.getInstance().sendServiceMsgToPC(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_DONE, null);
        }
    }

    /**
     * A result of 0 means success. Any other value logs a failure, tells the PC the disconnect is
     * done if a completion task exists, and closes USB.
     */
    public final void onUsbConnectResult(int result) {
        TextHelper.logDebugStringInt("onUsbConnectResult, result: ", result, TAG);
        if (result == 0) {
            AppLogger.logConnectSuccess(remoteMac);
        } else {
            AppLogger.logConnectFailure(remoteMac);
            if (connectCompleteTask != null) {
                PcPadConnManager.getInstance().sendServiceMsgToPC(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_DONE, null);
            }
            UsbConnectionManager.Holder.INSTANCE.close();
        }
    }

    /**
     * On test builds the beta feedback listener is registered on every call. Registration ignores
     * duplicates.
     */
    public final void onCmdChannelConnected(HandoffChannel transportChannel) {
        if (EmuiUtils.isTestUser()) {
            BetaClubManager manager = BetaClubManager.getInstance();
            manager.context = context;
            getInstance().registerCmdChannelStateReceiver(manager.connectionListener);
        }

        LogUtils.logInfo(TAG, TextHelper.startBuilder("onCmdChannelConnected. mac: ")
                .append(CommUtils.maskBtAddress(remoteMac))
                .append(" transChannel: ").append(transportChannel)
                .toString());
        // The phone/pad manager is notified before the local receivers. Null entries in the list
        // are skipped.
        PhonePadSinkConnManager.Holder.INSTANCE.notifyCmdChannelConnected(transportChannel, remoteMac);
        synchronized (cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelConnected(transportChannel, remoteMac);
                }
            }
        }
        // The stage becomes CONNECTED here, but cmdConnected is set only by onCmdChannelReady.
        connectionStage = ConnectionStage.CONNECTED;
        sendSinkConnMessage(10, remoteMac);
    }

    /**
     * Unlike onCmdChannelConnected, this marks the cmd link usable and refreshes the power kit.
     * Both methods send message 10.
     */
    public final void onCmdChannelReady() {
        cmdConnected = true;
        connectionStage = ConnectionStage.CONNECTED;
        refreshPowerKit();
        sendSinkConnMessage(10, remoteMac);
    }

    /**
     * Both receiver lists are notified, each under its own lock.
     */
    public final void onCmdChannelDisconnected(HandoffChannel transportChannel, String macAddress) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("onCmdChannelDisconnected. mac: ")
                .append(CommUtils.maskBtAddress(macAddress))
                .append(" channel: ").append(transportChannel)
                .toString());
        this.cmdTransChannel = null;
        synchronized (cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelDisconnected(transportChannel);
                }
            }
        }
        PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.Holder.INSTANCE;
        synchronized (phonePadManager.cmdChannelReceivers) {
            for (CmdChannelReceiver receiver : phonePadManager.cmdChannelReceivers) {
                if (receiver != null) {
                    receiver.onCmdChannelDisconnected(transportChannel);
                }
            }
        }
    }

    public final void processP2pConnectSuccessMsg(ConnWifiP2pSetupResponse response) {
        LogUtils.logInfo(TAG, "processP2pConnectSuccessMsg");
        // Message 19 is queued from the P2P callback and can arrive after closeAllConnections. In
        // the IDLE stage it is dropped.
        if (connectionStage == ConnectionStage.IDLE) {
            LogUtils.logInfo(TAG, "processP2pConnectSuccessMsg: business is closed, return");
            return;
        }

        // While continuing, the peer notification and the negotiation server are skipped. The
        // encrypt UUID, the data-path receivers and the Garnetor state below still run.
        if (!SinkContinuityManager.getInstance().isContinuing) {
            AllConnectAdapter adapter = AllConnectAdapter.Holder.INSTANCE;
            if (adapter.isTypeE()) {
                // 将P2P建链结果通知给对端
                PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.Holder.INSTANCE;
                String deviceId = remoteDeviceId;
                String remoteIp = CommUtils.ipIntToString(response.ipAddress);
                // The sent flag is reset before the success message is built, so the phone/pad
                // side sends its own success once more for this link.
                phonePadManager.isP2pSuccessSent.set(false);
                Optional<String> localIp = HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp();
                JSONObject object = new JSONObject();
                try {
                    String localBtAddress = CommUtils.getBluetoothAddress().orElse("");
                    object.put("localIp", localIp.orElse(""));
                    object.put("sessionKey", HandoffSecurity.sessionKey);
                    object.put("businessState", 0);
                    object.put("is2_4G", HandoffSinkP2pConnManager.getInstance().is24G);
                    // With nearby enabled, both IDs come from the nearby session. Otherwise the
                    // local Bluetooth address and remoteDeviceId are used.
                    object.put("localDeviceId", getInstance().nearbyEnabled ? getInstance().nearbyLocalId : localBtAddress);
                    object.put("remoteDeviceId", getInstance().nearbyEnabled ? getInstance().nearbyRemoteId : deviceId);
                    object.put("isSupportNearby", getInstance().nearbyEnabled);
                    ConnectInfo connectInfo = phonePadManager.connectInfo;
                    // -1 is sent when no ConnectInfo is known.
                    object.put("connectType", connectInfo != null ? connectInfo.connectType : -1);
                    object.put("localDeviceName", EmuiUtils.getDeviceName(OneHopApplication.themeContext));
                    object.put("remoteIp", remoteIp);
                    object.put("p2pFrequency", HandoffSinkP2pConnManager.getInstance().p2pFrequency);
                    Handler serviceHandler = phonePadManager.serviceHandler;
                    if (serviceHandler != null) {
                        serviceHandler.sendMessage(serviceHandler.obtainMessage(
                                OnehopSdkServiceMessage.MESSAGE_WIFIP2P_CONNECT_SUCCESS.getMsgCode(),
                                object.toString()));
                    }
                } catch (JSONException e) {
                    Log.e("Handoff-PhonePadSinkConnManager", "sendP2pSuccessToPad JSONException");
                }
            } else if (adapter.isTypeC()) {
                PcPadConnManager.getInstance().sendP2pSuccess();
            } else {
                Log.e(TAG, "Unknown RemoteDevice");
            }
            startNegotiationConnServer(cmdTransChannel);
        }
        PhonePadSinkConnManager.Holder.INSTANCE.sendRemoteEncryptUuid();

        HandoffSinkConnManager manager = getInstance();
        synchronized (manager.dataPathStateReceivers) {
            for (DataPathStateReceiver receiver : manager.dataPathStateReceivers) {
                if (receiver != null) {
                    receiver.onDataPathConnected();
                }
            }
        }

        GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
        LogUtils.logInfo("handoff-SinkGarnetorDeviceStateManager", "onDataPathConnected.");
        stateManager.isDataPathConnected = true;
        // A cancel that arrived before the data path came up was deferred until now. It is carried
        // out through message 11 and the flag is cleared, so it happens once only.
        if (stateManager.isUserCanceled) {
            LogUtils.logInfo("handoff-SinkGarnetorDeviceStateManager", "user has cancel, disconnect device");
            if (getConnHandler() != null) {
                getConnHandler().obtainMessage(11,
                        OnehopAssistantUtil.UserCancelType.SINK_GARNETOR_CANCEL.name()).sendToTarget();
            }
            stateManager.isUserCanceled = false;
        }
        // The Settings value is set to 1 here. closeAllConnections sets it back to 0.
        Settings.Global.putInt(OneHopApplication.themeContext.getContentResolver(), "pad_collaboration_wifip2p_state", 1);

        NcDfxReporter.handleNcDfxSubProcessEvent(AllConnectAdapter.Holder.INSTANCE.isTypeC() ? "pad-pc" : "pad-phone",
                "P2P", "end");
    }

    public final void startPairing(boolean isPairedBefore) {
        SinkLogUtil.logStringAndFlag("pc start pair, isPairedBefore: ", isPairedBefore, TAG);
        if (pairBtChannel == null) {
            Log.e(TAG, "mPairBtChannel is null");
            return;
        }

        if (!HiChainSinkAdapter.getInstance().isConnected()) {
            Log.e(TAG, "hichain is not connected, which should not");
            return;
        }

        if (!isPairedBefore) {
            // Over USB the shared HandoffSecurity.pinCode is used unchanged. Over Bluetooth a
            // fresh code is generated on every first-time pairing.
            if (usbConnected) {
                HiChainSinkAdapter.getInstance().setPin(HandoffSecurity.pinCode);
            } else {
                localNameOrPin = PadCommonUtils.generatePinCode();
                // Ten '0' characters are appended to the pin handed to HiChain. localNameOrPin
                // keeps the unpadded code, and that is what startPinActivity sends to the PIN
                // screen.
                HiChainSinkAdapter.getInstance().setPin(localNameOrPin + "0000000000");
            }
        }
        // A device paired before uses an STS session and sets no pin. A new device uses a PAKE
        // session with the pin set above.
        HiChainSinkAdapter.getInstance().initHichainPairing(remoteMac,
                isPairedBefore ? "STS_SESSION" : "PAKE_SESSION", false);
    }

    /**
     * Only a user cancel is acted on. Type E devices notify the PIN server and tear down the pair
     * channels. Type C devices hand the cancel to message 17.
     */
    public final void handlePinActivityClosed(boolean isCancelByUser) {
        SinkLogUtil.logStringAndFlag("handlePinActivityClosed, isCancelByUser:", isCancelByUser, TAG);
        if (isCancelByUser) {
            AllConnectAdapter adapter = AllConnectAdapter.Holder.INSTANCE;
            if (adapter.isTypeE()) {
                HandoffConnServer pinState = PinConnManager.Holder.INSTANCE.connServer;
                if (pinState != null) {
                    pinState.sendPinCancelNotification();
                }
                removeMessage(35);
                closeAllPairChannels(pairBtChannel);
                return;
            }
            if (connHandler != null && adapter.isTypeC()) {
                Handler handler = connHandler;
                handler.sendMessage(handler.obtainMessage(17, Boolean.TRUE));
            }
        }
    }

    public final void sendConnectFailToPad(String msg) {
        // Type C devices never receive this connect-fail message.
        if (mainHandler != null && !AllConnectAdapter.Holder.INSTANCE.isTypeC()) {
            Handler mHandler = mainHandler;
            mHandler.sendMessage(mHandler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_CONNECT_FAIL.getMsgCode(), msg));
        }
    }

    public final void removeMessage(int messageId) {
        if (connHandler != null) {
            TextHelper.logDebugStringInt("remove message what:", messageId, TAG);
            connHandler.removeMessages(messageId);
        }
    }

    /**
     * randomBytes must be non-null and exactly 8 bytes long. Any other length starts no
     * advertising and leaves the stage unchanged.
     */
    public final void startBleAdvertising(byte[] randomBytes, String devicemac, String usbName) {
        if (randomBytes.length != 8) {
            Log.e(TAG, TextHelper.startBuilder("generateRandom error!. random length: ")
                    .append(randomBytes.length).toString());
            return;
        }

        // 启动ble广播
        HwIconnectBleAdvertisorControl control = bleAdvertisorControl;
        if (control != null) {
            LogUtils.logInfo("handoff MSG", "startBleAdvertising...");
            if (!control.isInitialized && !control.initMessageBusiness(context)) {
                Log.e("handoff MSG", "initMessageBusiness error");
            } else if (control.bluetoothLeAdvertiser == null) {
                Log.e("handoff MSG", "start mBluetoothLeAdvertiser null");
            } else {
                Handler handler = control.handler;
                if (handler != null) {
                    handler.post(new AdvertiseTask(control, randomBytes, devicemac, usbName, 1));
                }
            }
            // DISCOVER is set whenever an advertiser control exists, even if initialization
            // failed.
            connectionStage = ConnectionStage.DISCOVER;
        }
    }

    public final void stopBleAdvertising() {
        HwIconnectBleAdvertisorControl control = bleAdvertisorControl;
        if (control != null) {
            Handler handler = control.handler;
            if (handler != null) {
                handler.post(new androidx.activity.c_2(control, 21));
            }
        }
    }

    /**
     * "confirm" is sent as 1 and "trust" as 2. Any other string is still sent, as 0.
     */
    public final void sendTrustChoice(String choice) {
        if (choice == null) {
            Log.e(TAG, "choice is null");
            return;
        }

        NcDfxReporter.handleNcDfxSinkConfirmEvent("pad-pc");
        BaseConnector client = secConnectorClient;
        if (client != null) {
            LogUtils.logInfo("handoff SecConnectorClient", "send trust choice to pc");
            int userChoice = 0;
            if ("confirm".equals(choice)) {
                userChoice = 1;
            } else if ("trust".equals(choice)) {
                userChoice = 2;
            } else {
                TextHelper.logDebugStrings("choice is: ", choice, "handoff SecConnectorClient");
            }
            TrustChoiceMessage message = new TrustChoiceMessage();
            message.choice = userChoice;
            ModelChannel channel = client.channel;
            if (channel != null) {
                channel.send(message);
            }
        }

        // Only "trust" raises the Garnetor trust level, and it is set to 2.
        if ("trust".equals(choice)) {
            GarnetorSinkManager.Holder.INSTANCE.setTrustLevel(2);
        }
        // Message 20 continues the connection after an accepting choice. Any other choice is
        // reported as a user cancel.
        if (connHandler != null && ("trust".equals(choice) || "confirm".equals(choice))) {
            connHandler.sendEmptyMessage(20);
        } else {
            NcDfxReporter.handleNcDfxUserCancelEvent("pad-pc");
        }
    }

    /**
     * This runs only on pad or car devices. The old listener is closed first, so only one accepter
     * exists.
     */
    public final synchronized void startPadAcceptor() {
        if (!PadCommonUtils.isPad() && !OneHopDeviceStatus.isCarDevice()) {
            LogUtils.logInfo(TAG, "not pad, no need to start pad acceptor");
            return;
        }

        DftReporter.Holder.INSTANCE.reportUuidWithPackage(
                HashUtils.hashSha256(CommUtils.getLocalBtMac(OneHopApplication.themeContext)),
                "com.huawei.pcassistant.pcpad");
        LogUtils.logInfo(TAG, "acceptBluetoothConnect. ");

        // 先释放之前的
        closeListenSocket();

        // 再开启新的
        btAccepter = new BluetoothAccepter("A84961C7-82CB-4712-A98E-879CCEA822E2", "BluetoothSink");
        btAccepter.eventListener = new SinkConnectionEventListener(this, 1);
        // With Bluetooth off or no adapter, the accepter is created but not started. The state
        // callback is registered either way.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                btAccepter.start();
            } else {
                LogUtils.logInfo(TAG, "listenBluetoothSocket: Bluetooth is disabled !");
            }
        } else {
            Log.e(TAG, "listenBluetoothSocket: defaultAdapter is null !");
        }
        SysStateManager.getInstance().addBluetoothCallback(bluetoothStateListener);
    }

    /**
     * A null channel keeps any running server. Otherwise the old server is stopped before the new
     * one starts.
     */
    public final void startNegotiationConnServer(HandoffChannel transportChannel) {
        if (transportChannel == null) {
            Log.e(TAG, "startNegotiationConnServer: transportChannel is null, return");
            return;
        }

        // 先关闭之前的
        BaseConnector oldServer = negotiationConnServer;
        if (oldServer != null) {
            oldServer.stop();
            negotiationConnServer = null;
        }
        ModelChannel modelChannelTransmit = HandoffConnMgr.buildChannelTransport(transportChannel,
                MessageFactory.INSTANCE, HicomApi.getAckFrame());
        // 再开启新的
        negotiationConnServer = new HandoffConnServer(context, modelChannelTransmit, 1);
        negotiationConnServer.start();
    }

    public final void startPakeClient(boolean isPairedBefore) {
        if (HiChainSinkAdapter.getInstance().isConnected()) {
            HiChainSinkAdapter adapter = HiChainSinkAdapter.getInstance();
            String pin = HandoffSecurity.pinCode;
            if (pin != null && pin.length() % 2 == 0) {
                // A 32-character pin is cut to its first 16 characters, and both
                // HandoffSecurity.pinCode and the adapter copy get the shorter value. A second
                // call then sees length 16 and only logs an error. A null, odd-length or other
                // even-length pin is left as it is, and pairing still starts below.
                if (pin.length() == 32) {
                    HandoffSecurity.pinCode = adapter.pin = pin.substring(0, 16);
                } else {
                    Log.e("Handoff-HiChainSinkAdapter", "pakeStartClientRequest pin.length != 32");
                }
            } else {
                Log.w("Handoff-HiChainSinkAdapter", "pakeStartClientRequest get pin error");
            }
            HiChainSinkAdapter.getInstance().initHichainPairing(remoteMac, "PAKE_SESSION", isPairedBefore);
        } else {
            // HiChain is not connected yet, so this call only starts the HiChain connection with a
            // status callback and does not begin pairing.
            HiChainSinkAdapter.getInstance().statusCallback = new SinkConnectionEventListener(this, 5);
            HiChainSinkAdapter.getInstance().connectHichain(context);
        }
    }

    /**
     * The previous session's channel is closed under the session's own lock before the new server
     * replaces it.
     */
    public final void buildHiChainServer(HandoffChannel channel) {
        if (HiChainSinkAdapter.getInstance().isConnected()) {
            HiChainSinkAdapter adapter = HiChainSinkAdapter.getInstance();
            LogUtils.logInfo("Handoff-HiChainSinkAdapter", "build hiChain server");
            HiChainSession session = adapter.hiChainSession;
            if (session != null) {
                synchronized (session) {
                    ModelChannel sessionChannel = session.channel;
                    if (sessionChannel != null) {
                        sessionChannel.close();
                        session.channel = null;
                    }
                }
            }
            HiChainMessageFactory factory;
            synchronized (HiChainMessageFactory.class) {
                factory = HiChainMessageFactory.instance;
            }
            ModelChannel modelChannel = adapter.hiChainChannel = HandoffConnMgr.buildChannelTransport(channel,
                    factory, HicomApi.getConnectFrame());
            (adapter.hiChainSession = new HiChainServer(modelChannel, adapter.hiChainCallback, 1)).start();
        } else {
            // HiChain is not connected, so the server is built later by the connect task rather
            // than in this call.
            HiChainSinkAdapter.getInstance().statusCallback = new HiChainConnectTask(this, channel, 2);
            HiChainSinkAdapter.getInstance().connectHichain(OneHopApplication.themeContext);
        }
    }

    /**
     * This is synchronized, and an IDLE stage makes a repeated call a no-op. The stage becomes
     * IDLE only near the end, after every resource is released.
     */
    public final synchronized void closeAllConnections() {
        ConnectionStage idleStage = ConnectionStage.IDLE;
        if (connectionStage == idleStage) {
            LogUtils.logInfo(TAG, "already closed, return");
            return;
        }
        LogUtils.logInfo(TAG, "Bluetooth Connect Manager Close all connect.");

        garnetorConnectionListener.ifPresent(SharedCallbacks.ON_CONNECTION_CLOSED);

        // Pair channels are closed before cmd channels, and the P2P link is reset before its
        // callback is unregistered.
        closeAllPairChannels(pairBtChannel);

        closeAllCmdChannels(cmdBtChannel);

        // p2pConnManager is used here without a null check, so it must be set before the stage
        // leaves IDLE.
        p2pConnManager.resetP2pConnection();

        p2pConnManager.unregisterP2pConnectCallback(p2pCallback);

        HandoffSinkRecoveryManager recoveryManager = HandoffSinkRecoveryManager.getInstance();
        // -1 marks each recovery state as unknown. The timer is cancelled under the same lock the
        // recovery manager uses for it.
        recoveryManager.remoteState = -1;
        recoveryManager.localState = -1;
        recoveryManager.linkState = -1;
        recoveryManager.retryCount = 0;
        synchronized (HandoffSinkRecoveryManager.timerLock) {
            Timer timer = recoveryManager.recoveryTimer;
            if (timer != null) {
                timer.cancel();
            }
        }

        TrustCirclePadAdapter trustCircleAdapter = TrustCirclePadAdapter.getInstance();
        LogUtils.logInfo("Handoff-TrustCirclePadAdapter", "deInit...");
        trustCircleAdapter.callback = null;
        HiChainSession session = trustCircleAdapter.session;
        if (session != null) {
            synchronized (session) {
                ModelChannel sessionChannel = session.channel;
                if (sessionChannel != null) {
                    sessionChannel.close();
                    session.channel = null;
                }
            }
            trustCircleAdapter.session = null;
        }

        removeConnMessages();

        ConflictManageStateMachine.Holder.INSTANCE.dispatchEvent(3);

        if (AllConnectAdapter.Holder.INSTANCE.isTypeC()) {
            GarnetorSinkManager.Holder.INSTANCE.unpairDevice();
            PcPadConnManager.getInstance().releaseResources();
            if (usbConnected) {
                Settings.Secure.putString(context.getContentResolver(), "usb_window_cast_state", "false");
                UsbConnectionManager.Holder.INSTANCE.close();
            } else {
                notifyAaRemovePinActivity(false);
            }
        } else {
            // Only when the device is not type C is the device service stopped, with a one-second
            // delay. The Garnetor service is unbound only if it is still marked bound, and the flag
            // is cleared first, so unbinding never happens twice.
            GarnetorSinkManager.Holder.INSTANCE.unpairDevice();
            Handler handler = getConnHandler();
            if (handler != null) {
                handler.postDelayed(DelayedTasks.DEVICE_SERVICE_STOP, 1000L);
            }
            GarnetorDeviceStateManager stateManager = GarnetorDeviceStateManager.getInstance();
            if (stateManager.context != null && stateManager.isServiceBound.get()) {
                stateManager.isServiceBound.set(false);
                stateManager.context.unbindService(stateManager.serviceConnection);
            }
            if (connHandler != null) {
                connHandler.removeMessages(27);
            }
        }

        connectionStage = idleStage;
        if (context != null) {
            Settings.Global.putInt(context.getContentResolver(), "pad_collaboration_wifip2p_state", 0);
        }
        PhonePadSinkConnManager.Holder.INSTANCE.resetState();

        this.nearbyLocalId = null;
        this.nearbyRemoteId = null;
        this.connectTimestamp = 0L;
        this.nearbyEnabled = false;
        // connectCompleteTask is posted last, and only if one was set, so it runs after the state
        // has been fully reset.
        if (connHandler != null && connectCompleteTask != null) {
            connHandler.post(connectCompleteTask);
        }
    }

    public final void handleConnectFail(String failInfo) {
        LogUtils.logInfo(TAG, "handleConnectFail. failReason: " + failInfo);
        closeAllConnections();
        sendConnectFailToPad(failInfo);
    }

    public final void buildBootstrapChannel() {
        HandoffBootstrapManager.getInstance().buildBootstrapChannel(cmdChannel);
    }

    public final void refreshPowerKit() {
        PowerKitUtil.getInstance().refreshPowerKit();
    }

    public final boolean isIdle() {
        return connectionStage == ConnectionStage.IDLE;
    }

    public final void setGarnetorReady(boolean isReady) {
        garnetorReady.set(isReady);
    }

    /**
     * Message 27 is not cleared here. closeAllConnections removes it separately for devices that
     * are not type C.
     */
    public final void removeConnMessages() {
        Handler handler = connHandler;
        if (handler != null) {
            handler.removeMessages(5);
            connHandler.removeMessages(6);
            connHandler.removeMessages(16);
            connHandler.removeMessages(33);
            connHandler.removeMessages(34);
            connHandler.removeMessages(35);
        }
        HandoffSinkP2pConnManager manager = p2pConnManager;
        if (manager != null) {
            Handler p2pHandler = manager.connHandler;
            if (p2pHandler != null) {
                p2pHandler.removeMessages(4);
                manager.connHandler.removeMessages(3);
                manager.connHandler.removeMessages(6);
                manager.connHandler.removeMessages(11);
                manager.connHandler.removeMessages(15);
                manager.connHandler.removeMessages(22);
            }
        }
    }

    /**
     * Disconnect listeners are notified first, while cmdTransChannel still names the channel.
     * onCmdChannelDisconnected then clears it.
     */
    public final synchronized void closeAllCmdChannels(ControlChannel controlChannel) {
        LogUtils.logInfo(TAG, "close all cmd channel. channel: " + controlChannel);
        onCmdChannelDisconnected(cmdTransChannel, remoteMac);
        cmdConnected = false;
        // Client references are dropped whether or not the client stopped for this channel.
        if (secAccepterClient != null) {
            secAccepterClient.stopIfSameChannel(controlChannel);
            secAccepterClient = null;
        }
        if (wifiConnClient != null) {
            wifiConnClient.stopIfSameChannel(controlChannel);
            wifiConnClient = null;
            HandoffSinkRecoveryManager.getInstance().connClient = null;
        }
        if (cmdBtChannel != null) {
            cmdBtChannel.close();
            cmdBtChannel = null;
        }
        if (btPairChannelClient != null) {
            btPairChannelClient.stopAsyncConnect();
            btPairChannelClient.closeSocket();
            btPairChannelClient = null;
        }
        // The power kit is stopped here and refreshed again in onCmdChannelReady.
        PowerKitUtil.getInstance().stopPowerKit();
    }

    /**
     * The PIN screen is removed before the channels it depends on are closed.
     */
    public final synchronized void closeAllPairChannels(ControlChannel controlChannel) {
        LogUtils.logInfo(TAG, "close all bluetooth pair channel. channel: " + controlChannel);
        PinConnManager pinConnManager = PinConnManager.Holder.INSTANCE;
        if (pinConnManager.isPinActivityShown()) {
            pinConnManager.removePinActivity();
        }
        if (secConnectorClient != null) {
            secConnectorClient.stopIfSameChannel(controlChannel);
            secConnectorClient = null;
        }
        if (negotiationConnServer != null) {
            negotiationConnServer.stop();
            negotiationConnServer = null;
        }
        if (pairBtChannel != null) {
            pairBtChannel.close();
            pairBtChannel = null;
        }
    }

    public final synchronized void closeListenSocket() {
        BluetoothAccepter accepter = btAccepter;
        if (accepter != null) {
            accepter.stop();
            btAccepter = null;
        }
    }

    public final void stopAsyncBtConnector() {
        if (connHandler != null) {
            connHandler.removeMessages(23);
        }
        if (asyncBtConnector != null) {
            asyncBtConnector.stopAsyncConnect();
            asyncBtConnector = null;
        }
    }

    /**
     * Message 26 and the async Bluetooth connect are stopped before closing. The disconnect reason
     * is sent even if the manager was already idle.
     */
    public final void closeWithReason(int reason) {
        if (connHandler != null) {
            connHandler.removeMessages(26);
        }
        stopAsyncBtConnector();
        closeAllConnections();
        GarnetorDeviceStateManager.getInstance().notifyDisconnected(reason);
    }

    /**
     * The flag is set before the screen is requested. arg1 is 1, and the unpadded pin is passed as
     * obj.
     */
    public final void startPinActivity() {
        pinActivityShown.set(true);
        Handler handler = mainHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_START_PIN_ACTIVITY.getMsgCode(),
                    1, 0, localNameOrPin));
        }
        NcDfxReporter.handleNcDfxSinkDialogEvent("pad-pc");
    }

    public final void notifyAaRemovePinActivity(boolean isCancelByUser) {
        Handler handler = mainHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_REMOVE_PIN_ACTIVITY.getMsgCode(), isCancelByUser));
        }
    }

    /**
     * Type C devices skip this report, and it is sent only while a Wi-Fi cmd client exists.
     */
    public final void sendDfxReport(int eventId, int errorCode) {
        if (AllConnectAdapter.Holder.INSTANCE.isTypeC()) {
            return;
        }
        TextHelper.logDebugFiveParts("send dfx report to remote, eventId: ",
                eventId, " errorcode: ", errorCode, TAG);
        HandoffWifiConnClient client = wifiConnClient;
        if (client != null) {
            DfxReportMessage message = new DfxReportMessage();
            message.eventId = eventId;
            message.errorCode = errorCode;
            MessageSender.Holder.INSTANCE.send(client.channel, message);
        }
    }

    public final void sendConnectStopRequest() {
        LogUtils.logInfo(TAG, "sendConnectStopRequest");
        PcPadConnectStopRequest connectStopReq = new PcPadConnectStopRequest();
        // Message 28 is armed for 2 s only when the stop request was actually sent.
        connectStopReq.controlCode = 2;
        connectStopReq.devType = 2;
        HandoffConnServer server = negotiationConnServer;
        if (server != null) {
            server.sendParcelable(connectStopReq);
            if (connHandler != null) {
                connHandler.sendEmptyMessageDelayed(28, 2000L);
            }
        }
    }

    public final void sendSinkConnMessage(int messageId, Object obj) {
        Handler handler = connHandler;
        if (handler != null) {
            // arg1 and arg2 are always 0. The message is lost, with only a log, if no handler
            // exists.
            handler.sendMessage(handler.obtainMessage(messageId, 0, 0, obj));
        } else {
            Log.e(TAG, TextHelper.concatStringInt("sendSinkConnMessage failed : mConnHandler is null, msgId : ", messageId));
        }
    }

    public final void setGarnetorConnectionListener(GarnetorConnectionListener listener) {
        LogUtils.logInfo(TAG, "setGarnetorConnectionListener : " + listener);
        garnetorConnectionListener = Optional.ofNullable(listener);
    }

    /**
     * A receiver already in the list is not added again. Unregistering removes it.
     */
    public final void registerCmdChannelStateReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "registerCmdChannelStateReceiver: " + receiver);
        synchronized (cmdChannelReceivers) {
            if (!cmdChannelReceivers.contains(receiver)) {
                cmdChannelReceivers.add(receiver);
            }
        }
    }

    public final void registerDataPathStateReceiver(DataPathStateReceiver receiver) {
        LogUtils.logInfo(TAG, "registerDataPathStateReceiver");
        synchronized (dataPathStateReceivers) {
            if (!dataPathStateReceivers.contains(receiver)) {
                dataPathStateReceivers.add(receiver);
            }
        }
    }

    public final void unregisterCmdChannelStateReceiver(CmdChannelReceiver receiver) {
        LogUtils.logInfo(TAG, "unregisterCmdChannelStateReceiver: " + receiver);
        synchronized (cmdChannelReceivers) {
            cmdChannelReceivers.remove(receiver);
        }
    }

    public final Optional<String> getLocalIp() {
        // Over USB the local and remote IPs are both the USB server address.
        if (usbConnected) {
            return Optional.ofNullable(UsbUtils.getUsbServerIp());
        }
        HandoffSinkP2pConnManager manager = p2pConnManager;
        return manager != null ? manager.getWifiP2pLocalIp() : Optional.empty();
    }

    public final Optional<String> getRemoteIp() {
        if (usbConnected) {
            return Optional.ofNullable(UsbUtils.getUsbServerIp());
        }

        HandoffSinkP2pConnManager manager = p2pConnManager;
        Optional<String> ipOptional;
        if (manager != null) {
            int role = manager.role;
            // Only role 2 derives the remote IP, as the gateway of the local P2P address. Role 1
            // and unknown roles give empty.
            if (role == 2) {
                ipOptional = Optional.ofNullable(IpManager.getGatewayIp(manager.localIp));
            } else {
                if (role == 1) {
                    Log.w("HandoffSinkP2pConnManager", "role Go, remote ip not used, return null");
                } else {
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "remote ip null");
                }
                ipOptional = Optional.empty();
            }
        } else {
            ipOptional = Optional.empty();
        }
        return ipOptional;
    }

    /**
     * Order matters here. cmdTransChannel must be set before onCmdChannelConnected, and the P2P
     * callback must be registered before message 8 starts the P2P setup.
     */
    public final void setupCmdChannel() {
        HandoffChannel channel = this.cmdChannel;
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel,
                MessageFactory.INSTANCE, HicomApi.getAckFrame());
        this.wifiConnClient = new HandoffWifiConnClient(this.context, modelChannel);
        this.wifiConnClient.start();
        cmdTransChannel = this.cmdChannel;

        HandoffSinkP2pConnManager manager = p2pConnManager;
        manager.btConnector = wifiConnClient;
        manager.registerP2pConnectCallback(p2pCallback);
        HandoffSinkP2pConnManager.getInstance();
        Handler p2pConnHandler = HandoffSinkP2pConnManager.getHandler();
        // The P2P "begin" event is reported only when the P2P handler exists.
        if (p2pConnHandler != null) {
            p2pConnHandler.sendEmptyMessage(8);
            NcDfxReporter.handleNcDfxSubProcessEvent("pad-pc", "P2P", "begin");
        }
        LogUtils.logInfo(TAG, "add trust device");
        GarnetorSinkManager sinkManager = GarnetorSinkManager.Holder.INSTANCE;
        // The peer is added as a trust device before the PC is told that security is verified.
        sinkManager.addTrustDevice("00C", sinkManager.peerId, HashUtils.encodeDeviceId(sinkManager.peerUdid));

        PcPadConnManager pcPadManager = PcPadConnManager.getInstance();
        pcPadManager.wifiP2pListener = new WifiP2pStateListener(pcPadManager);
        SysStateManager.getInstance().wifiP2pListener = pcPadManager.wifiP2pListener;
        PcPadConnManager.getInstance().sendSecurityVerified();
        PcPadConnManager.getInstance().initDistributedFileManager();
        onCmdChannelConnected(cmdTransChannel);
        ConflictManageStateMachine.Holder.INSTANCE.dispatchEvent(1, remoteMac);
    }

    public final void sendDisconnectCommand() {
        // In bulk mode the disconnect goes over the PC manager's bulk channel instead of
        // cmdChannel.
        if (bulkChannelMode) {
            LogUtils.logInfo(TAG, "send disconnect command to pc by bulk channel");
            PcPadConnManager.getInstance().sendDisconnectCommand(PcPadConnManager.getInstance().bulkChannel);
        } else {
            LogUtils.logInfo(TAG, "send disconnect command to pc");
            PcPadConnManager.getInstance().sendDisconnectCommand(cmdChannel);
        }
    }

    /**
     * 物理链路连接状态
     */
    public enum ConnectionStage {
        /**
         * Declaration order is not connection order, because DISCOVER comes before IDLE. Never
         * compare stages by ordinal. The helpers below list their stages explicitly, so a new
         * stage must be added to them by hand.
         */
        DISCOVER,

        IDLE,

        USB_PHYSICAL_CONNECTING,

        PHYSICAL_CONNECTED,

        PAIR,

        SECURITY_VERIFIED,

        WIFI_CONNECTED,

        CONNECTED;

        /**
         * 判断连接阶段是否在物理连接成功后
         *
         * @param connectionStage 连接阶段
         * @return 是否处于建链阶段
         */
        public static boolean isAfterPhysicalConnect(ConnectionStage connectionStage) {
            // True for PAIR and every later stage. DISCOVER, IDLE and the USB physical stages
            // count as before physical connect.
            return connectionStage == PAIR
                    || connectionStage == SECURITY_VERIFIED
                    || connectionStage == WIFI_CONNECTED
                    || connectionStage == CONNECTED;
        }

        /**
         * 判断连接阶段是否在认证完成后
         *
         * @param connectionStage 连接阶段
         * @return 是否处于认证完成且之后阶段
         */
        public static boolean isSecurityVerified(ConnectionStage connectionStage) {
            // True from SECURITY_VERIFIED onward.
            return connectionStage == SECURITY_VERIFIED || connectionStage == WIFI_CONNECTED
                    || connectionStage == CONNECTED;
        }
    }

    public final class ConnHandler extends Handler {
        // 消息id到处理动作的映射
        public Map<Integer, Consumer<Message>> messageActions =
                Collections.unmodifiableMap(new HashMap<Integer, Consumer<Message>>() {
            {
                Integer key = ConsumerMaps.putAndNext(this, 5,
                        ConsumerMaps.putAndNext(this, 4,
                        ConsumerMaps.putAndNext(this, 3,
                        ConsumerMaps.putAndNext(this, 2,
                        ConsumerMaps.putAndNext(this, 1,
                        ConsumerMaps.putAndNext(this, 28,
                        ConsumerMaps.putAndNext(this, 27,
                        ConsumerMaps.putAndNext(this, 26,
                        ConsumerMaps.putAndNext(this, 25,
                        ConsumerMaps.putAndNext(this, 24,
                        ConsumerMaps.putAndNext(this, 23,
                        ConsumerMaps.putAndNext(this, 22,
                        ConsumerMaps.putAndNext(this, 16,
                        ConsumerMaps.putAndNext(this, 7,
                        ConsumerMaps.putAndNext(this, 0, 0, 3), 10), 19), 5), 6), 1), 8),
                        9), 2), 4), 14), 15), 18), 21), 12);
                put(key, new ConnMessageAction(HandoffSinkConnManager.this, 0));
                put(17, new ConnMessageAction(HandoffSinkConnManager.this, 1));
                put(13, new ConnMessageAction(HandoffSinkConnManager.this, 2));
                put(11, SharedCallbacks.SINGLE_MESSAGE_ACTION);
                put(ConsumerMaps.putAndNext(this, 10,
                        ConsumerMaps.putAndNext(this, 9,
                        ConsumerMaps.putAndNext(this, 8,
                        ConsumerMaps.putAndNext(this, 6, 16, 7), 20), 22), 23),
                        SharedCallbacks.GROUPED_MESSAGE_ACTION);
                put(ConsumerMaps.putAndNext(this, 15,
                        ConsumerMaps.putAndNext(this, 14,
                        ConsumerMaps.putAndNext(this, 13,
                        ConsumerMaps.putAndNext(this, 12,
                        ConsumerMaps.putAndNext(this, 11, 24, 25), 26), 28), 29), 30),
                        ConnMessageActions.FIRST_RANGE_ACTION);
                put(ConsumerMaps.putAndNext(this, 17, 31, 32), ConnMessageActions.SECOND_RANGE_ACTION);
                put(ConsumerMaps.putAndNext(this, 21,
                        ConsumerMaps.putAndNext(this, 20,
                        ConsumerMaps.putAndNext(this, 19,
                        ConsumerMaps.putAndNext(this, 18, 33, 34), 35), 36), 37),
                        ConnMessageActions.THIRD_RANGE_ACTION);
                put(38, ConnMessageActions.LAST_ACTION);
            }
        });

        public ConnHandler(Looper looper) {
            super(looper, null);
        }

        /**
         * Logs the failure, then closes everything and notifies the pad, the DFT reporter and the
         * phone/pad manager.
         */
        public static void onFailMessage(ConnHandler handler, String failReason) {
            Log.e(TAG, failReason + " fail msg, going to timeout...");
            notifyConnectFail(handler.getManager(), failReason);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), msg.what, TAG);
            // The map cannot be modified. An id with no action is logged and passed to Handler's
            // default handling.
            Consumer<Message> msgAction = messageActions.get(msg.what);
            if (msgAction != null) {
                msgAction.accept(msg);
            } else {
                Log.e(TAG, TextHelper.startBuilder("handle unknow message id. id=").append(msg.what).toString());
                super.handleMessage(msg);
            }
        }

        /**
         * Failures are sent as message 0, with the reason as obj.
         */
        public final void sendFailMessage(String failReason) {
            sendMessage(obtainMessage(0, failReason));
        }

        private HandoffSinkConnManager getManager() {
            return HandoffSinkConnManager.this;
        }
    }
}
