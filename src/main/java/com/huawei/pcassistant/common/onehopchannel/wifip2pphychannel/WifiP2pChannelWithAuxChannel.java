/*
 * Bridges a Wi-Fi P2P physical channel to an auxiliary model channel by turning every outside
 * event into a Message on one WorkerHandler, whose dispatch table picks a WifiP2pMessageHandler
 * for each code. Framework calls (onStart, onDestroy, onDataReceived), state-machine results
 * through StateMachineCallback, and Wi-Fi config notices through wifiCfgCallback all go through
 * sendMessage. Their work therefore runs in posting order on the handler's looper thread. Outgoing
 * protocol objects are posted the same way under MSG_SEND_PARCELABLE: setup responses, channel
 * lists, status commands and the Bluetooth name. Connection outcomes are kept in connectResult and
 * peerGroupId, reported to the radar tables and DFX, and the static tables map raw results to the
 * codes reported.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.callback.ChannelConfig;
import p2p.WifiP2pPhyChannel;
import app.callback.ChannelNegotiator;
import app.callback.GcInfo;
import app.callback.GoCreateResult;
import app.callback.Payload;
import app.callback.WifiP2pMessageHandler;
import app.callback.WifiUtils;

import app.handoff.channel.ModelChannel;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo;
import com.huawei.pcassistant.common.util.radar.ConnectCommonTable;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import devicelimit.FileTransferBridge;

import app.handoff.dfx.NcDfxReporter;

import app.onehop.handoff.ConnDfxUtil;
import app.onehop.handoff.DeviceLimitProvider;
import app.onehop.handoff.StateCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.Note;

import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;

import app.handoff2.TextHelper;

import app.tlv.TlvItem;

import util.CommUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

public final class WifiP2pChannelWithAuxChannel implements WifiP2pPhyChannel, ModelChannel.Receiver {
    private static final String TAG = "onehop-WifiP2pChannelWithAuxChannel";

    /**
     * These codes are keys of MessageDispatchTable, where codes 8, 9, 11 and 13 are also
     * registered by bare number.
     */
    private static final int MSG_PARCELABLE = 1;

    private static final int MSG_SEND_PARCELABLE = 2;

    private static final int MSG_GO_CREATE_RESULT = 3;

    private static final int MSG_REMOVE_P2P_GROUP_RESULT = 4;

    private static final int MSG_MAGICLINK_GC_CONNECT_SUCCESS = 5;

    private static final int MSG_REMOVE_P2P_GC_RESULT = 6;

    private static final int MSG_NOTIFY_WIFI_CFG = 7;

    private static final int MSG_START = 10;

    private static final int MSG_DESTROY = 12;

    public HandlerThread handlerThread;

    public int connectTimeout;

    public StateCallback stateCallback;

    public ChannelNegotiator peerConfig;

    public Context context;

    public Payload peerInfo;

    /**
     * Shared singleton reporter. reportConnectResult uses it to set the stage and, on success, to
     * remove the session table.
     */
    public RadarTableManager mRadarReporter = RadarTableManager.InstanceHolder.INSTANCE;

    /**
     * magiclink connection result code define
     */
    public static HashMap<Integer, Integer> errorCodeMap;

    static {
        errorCodeMap = new HashMap<>();

        //init the error code map from magiclink result code to onehop errorcode
        errorCodeMap.put(-6, -110);
        errorCodeMap.put(-1, -111);
        errorCodeMap.put(-3, -19);
        // Results 3 and -4 both map to -24, so a reported -24 does not tell which magiclink result
        // caused it.
        errorCodeMap.put(3, -24);
        errorCodeMap.put(-4, -24);
        errorCodeMap.put(-7, -4);
    }

    /**
     * Maps the step at which a group-client connection stopped to a code of its own. -56 and -60
     * are also in specialErrorCodes, so failures at the last two steps keep their code in
     * updateNetworkId.
     */
    public static HashMap<WifiP2pPhyStateMachine.GcConnectStep, Integer> stepErrorMap;

    static {
        stepErrorMap = new HashMap<>();
        // init error map from connection step to special error code
        stepErrorMap.put(WifiP2pPhyStateMachine.GcConnectStep.MAGICLINK_START_STEP, -52);
        stepErrorMap.put(WifiP2pPhyStateMachine.GcConnectStep.INTERFACE_CREATED_STEP, -54);
        stepErrorMap.put(WifiP2pPhyStateMachine.GcConnectStep.MAGICLINK_CONNECTING_STEP, -55);
        stepErrorMap.put(WifiP2pPhyStateMachine.GcConnectStep.MAGICLINK_CONNECTED_STEP, -56);
        stepErrorMap.put(WifiP2pPhyStateMachine.GcConnectStep.CONNECTION_CONNECTED_STEP, -60);
    }

    /**
     * These codes are reported as they are by updateNetworkId instead of peerGroupId. -4, -110 and
     * -111 are values of errorCodeMap; -56 and -60 are values of stepErrorMap.
     */
    public static HashSet<Integer> specialErrorCodes = new HashSet<>();

    static {
        specialErrorCodes.add(-4);
        specialErrorCodes.add(-110);
        specialErrorCodes.add(-111);
        specialErrorCodes.add(-56);
        specialErrorCodes.add(-60);
    }

    /**
     * Wifi p2p phy state machine
     */
    public WifiP2pPhyStateMachine stateMachine;

    /**
     * Result showed connection result
     */
    public int connectResult;

    /**
     * Starts at -1 and is overwritten by onNcDfxError with the DFX P2P error code. updateNetworkId
     * falls back to connectResult when NcDfxReporter judges this value invalid.
     */
    public int peerGroupId;

    /**
     * Filled from config.state in the constructor.
     */
    public int channelMode = -1;

    public int retryCount;

    public String localId;

    public String peerId;

    public StateMachineCallback stateMachineCallback;

    public PhysicalChannelInfo.WifiP2pRoleConfigType roleConfig;

    /**
     * Target of every posted message. While it is null, sendMessage logs and drops the message, so
     * nothing posted before it is set is ever handled.
     */
    public WorkerHandler handler;

    public Looper looper;

    public final class WorkerHandler extends Handler {
        public final WifiP2pChannelWithAuxChannel channel = WifiP2pChannelWithAuxChannel.this;
        public final MessageDispatchTable mContainer = new MessageDispatchTable();

        /**
         * Create the handler
         * @param looper is used to send and receive message
         */
        public WorkerHandler(Looper looper) {
            // Every message sent through this handler runs on this looper's thread, one at a time.
            super(looper);
        }

        /**
         * Handle the received message.
         * @param msg is the message received.
         */
        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage "), msg.what, TAG);
            MessageCallbackHolder msgHolder = mContainer.get(msg.what);
            // A code missing from the table makes requireNonNull throw NullPointerException on the
            // looper thread, so any new message code needs an entry in the table before it is
            // posted.
            Objects.requireNonNull(msgHolder).listener.onMessage(msg);
        }

        /**
         * Maps message codes to their handlers
         */
        public final class MessageDispatchTable extends HashMap<Integer, MessageCallbackHolder> {

            private static final long serialVersionUID = 7295858301342599384L;

            public final WorkerHandler owner = WorkerHandler.this;

            /**
             * message dispatch table
             */
            {
                // Each of the thirteen codes 1 through 13 gets its own WifiP2pMessageHandler,
                // built from this table and a distinct index from 0 to 12. The index is the only
                // thing that differs between entries.
                put(MSG_PARCELABLE, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 0)));
                put(MSG_SEND_PARCELABLE, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 4)));
                put(MSG_GO_CREATE_RESULT, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 5)));
                put(MSG_REMOVE_P2P_GROUP_RESULT, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 6)));
                put(MSG_MAGICLINK_GC_CONNECT_SUCCESS, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 7)));
                put(MSG_REMOVE_P2P_GC_RESULT, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 8)));
                put(MSG_NOTIFY_WIFI_CFG, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 9)));
                put(8, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 10)));
                put(9, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 11)));
                put(MSG_START, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 12)));
                put(11, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 1)));
                put(MSG_DESTROY, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 2)));
                put(13, new MessageCallbackHolder(new WifiP2pMessageHandler(this, 3)));
            }
        }
    }

    /**
     * State machine callback
     */
    public final class StateMachineCallback implements WifiP2pPhyStateMachine.StateMachineListener {
        @Override
        public void onGroupResult(int result) {
            // Each callback reposts its result as arg1, plus any info object as obj, so the
            // handler thread acts on it rather than the state machine's calling thread.
            sendMessage(MSG_REMOVE_P2P_GROUP_RESULT, result, 0, null);
        }

        @Override
        public void onGcConnectResult(int result, GcInfo gcInfo) {
            sendMessage(MSG_MAGICLINK_GC_CONNECT_SUCCESS, result, 0, gcInfo);
        }

        @Override
        public void onGoInfoResult(int result, GoCreateResult goCreateResult) {
            sendMessage(MSG_GO_CREATE_RESULT, result, 0, goCreateResult);
        }

        @Override
        public void onNcDfxError() {
            // Runs directly on the caller's thread, not through the handler. It stores the DFX
            // code that updateNetworkId reads later.
            peerGroupId = NcDfxReporter.getDfxP2pErrorCode();
        }

        @Override
        public void onGcError(int result) {
            sendMessage(MSG_REMOVE_P2P_GC_RESULT, result, 0, null);
        }
    }

    /**
     * Wifi config callback
     */
    public WifiManagerEx.WifiCfgCallback wifiCfgCallback = new WifiManagerEx.WifiCfgCallback() {
        public final void onNotifyWifiCfg(int cfgType, byte[] cfgInfo) {
            TextHelper.logDebugStringInt("onNotifyWifiCfg cfgType:", cfgType, TAG);
            // cfgType travels as arg1 and the raw cfgInfo bytes as obj, to be handled under
            // MSG_NOTIFY_WIFI_CFG.
            WifiP2pChannelWithAuxChannel.this.sendMessage(MSG_NOTIFY_WIFI_CFG, cfgType, 0, cfgInfo);
        }
    };

    /**
     * Construct method of wifi p2p channel class
     * @param config The configuration of the channel
     * @param stateCallback State callback
     */
    public WifiP2pChannelWithAuxChannel(ChannelConfig config, StateCallback stateCallback) {
        // config.channel becomes connectTimeout and config.state becomes channelMode.
        // connectResult and peerGroupId start at -1, so an unset result differs from the success
        // value 0.
        this.peerInfo = config.payload;
        this.roleConfig = config.roleConfig;
        this.context = OneHopApplication.themeContext;
        this.stateCallback = stateCallback;
        this.peerId = null;
        this.localId = null;
        this.retryCount = 0;
        this.connectTimeout = config.channel;
        this.channelMode = config.state;
        this.connectResult = -1;
        this.peerGroupId = -1;
    }

    /**
     * called by onehop framework when begin create physical channel
     */
    @Override
    public final void onStart() {
        // Start and destroy are only posted, so each runs after every message already queued.
        sendMessage(MSG_START, 0, 0, null);
    }

    /**
     * called by onehop framework when stop and destroy physical channel
     */
    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        sendMessage(MSG_DESTROY, 0, 0, null);
    }

    /**
     * called by onehop framework when binary data received
     * @param parcelable is the data received
     */
    @Override
    public final void onDataReceived(TlvItem parcelable) {
        int parcelableId = parcelable.getTag();
        TextHelper.logDebugStringInt("parcelableId : ", parcelableId, TAG);
        // The TLV tag travels as arg1 and the whole item as obj, handled under MSG_PARCELABLE.
        // parcelable must be non-null because getTag is called before any check.
        sendMessage(MSG_PARCELABLE, parcelableId, 0, parcelable);
    }

    /**
     * Compute the feature support state
     * @return if the feature is support
     */
    public final boolean isFeatureEnabled() {
        if (peerInfo == null) {
            return false;
        }
        // Only the lowest bit of peerInfo.code counts: code 5 gives 5 & 1 = 1 and true, while code
        // 4 gives 0 and false.
        return (peerInfo.code & 1) == 1;
    }

    /**
     * Notify the connection state to stat callback.
     *
     * @param stateCode is the state notified
     * @param args      is the extra notify information
     */
    public final void notifyConnectState(OnehopChannelConstants.OnehopConnectState stateCode, Bundle args) {
        if (stateCallback == null)
            return;
        if (args == null) {
            // Callbacks always receive a non-null Bundle. With no stateCallback the notice is
            // dropped silently.
            args = new Bundle();
        }
        stateCallback.onStateChanged(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL, stateCode, args);
    }

    /**
     * Notify local wifi support information of certain channel through stat callback.
     */
    public final void notifyLocalDeviceSupport() {
        LogUtils.logInfo(TAG, "notifyLocalDeviceSuportWifiChannelInfo");
        IndexPair indexPair = new IndexPair();
        // The 2.4 GHz channel list goes in secondary and the 5 GHz list in primary.
        indexPair.secondary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi24GhzBand());
        indexPair.primary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi5GhzBand());
        // Both channel lists go out together in one IndexPair as an outgoing MSG_SEND_PARCELABLE
        // message.
        sendMessage(MSG_SEND_PARCELABLE, 0, 0, indexPair);
    }

    /**
     * Sending the wifi connection information.
     */
    public final void notifyWifiConnectionInfo() {
        if (context == null) {
            Log.e(TAG, "notifyWifiConnectionInfo mContext is null.");
            return;
        }
        BinaryPayloadMessage wifichannelInfo = new BinaryPayloadMessage();
        // pages holds the current Wi-Fi channel and thumbnail holds this device's Wi-Fi config
        // info from querySelfWifiCfgInfo. The object is sent asynchronously through the handler.
        wifichannelInfo.pages = WifiUtils.getWifiChannel(context);
        wifichannelInfo.duration = 1;
        wifichannelInfo.thumbnail = WifiP2pHandoffManager.querySelfWifiCfgInfo(context, 1);
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "), wifichannelInfo.pages, TAG);
        sendMessage(MSG_SEND_PARCELABLE, 0, 0, wifichannelInfo);
    }

    /**
     * Update the network id through connection result.
     */
    public final void updateNetworkId() {
        int networkId = 0;
        // Example: connectResult -56 is in specialErrorCodes, so -56 is reported even if
        // peerGroupId holds a valid DFX code. With connectResult -53 and a valid peerGroupId,
        // peerGroupId is reported instead. The report always passes false as the first argument.
        if (specialErrorCodes.contains(connectResult) || NcDfxReporter.isErrorCodeInvalid(peerGroupId)) {
            networkId = connectResult;
        } else {
            networkId = peerGroupId;
        }
        ConnDfxUtil.getInstance().onP2pChannelConnectResult(false, networkId);
    }

    /**
     * Closes the radar session of stateMachine, so stateMachine must be set first. -1 means
     * success here: stage 43 ends with 1 and the table is dropped through mRadarReporter. Any
     * other value is logged as a connect error with 23, then stage 43 ends with 2 and the table is
     * removed through ConnectCommonTable's own reporter.
     */
    public final void reportConnectResult(int errorCode) {
        int radarSessionId = stateMachine.radarSessionId;
        RadarTableManager radar = mRadarReporter;
        radar.setBizStage(radarSessionId, 4);
        if (errorCode == -1) {
            radar.reportEndStage(radarSessionId, 43, 1);
            mRadarReporter.removeTable(stateMachine.radarSessionId);
        } else {
            ConnectCommonTable.reportConnectError(radarSessionId, errorCode, 23);
            radar = ConnectCommonTable.radarReporter;
            radar.reportEndStage(radarSessionId, 43, 2);
            radar.removeTable(radarSessionId);
        }
    }

    /**
     * Send setupresponse with result and session
     *
     * @param result      is the magiclink connection result while gc connect finished
     * @param connectInfo is the connection information
     */
    public final void onSetupResponse(int result, GcInfo connectInfo) {
        ConnWifiP2pSetupResponse response = new ConnWifiP2pSetupResponse();
        TextHelper.logDebugStringInt("sendConnWifiP2pSetupResponse result = ", result, TAG);
        // There are three outcomes. A nonzero result is echoed back and reported as is. Zero with
        // no connectInfo becomes -53, and the method returns early after sending. Zero with
        // connectInfo succeeds. Each path queues exactly one response.
        if (result != 0) {
            connectResult = result;
            response.result = result;
            reportConnectResult(result);
        } else {
            if (connectInfo == null) {
                response.result = -53;
                connectResult = -53;
                sendMessage(MSG_SEND_PARCELABLE, 0, 0, response);
                reportConnectResult(connectResult);
                return;
            }
            // The group client's address (GcInfo name; its address field is the interface)
            // becomes both peerId and the integer peerIp in the response.
            peerId = connectInfo.name;
            // The peer address string is converted to integer form by strIpToInt before it goes
            // into the response.
            response.ip = CommUtils.strIpToInt(peerId);
            if (peerInfo != null) {
                // The provider is cast to FileTransferBridge, so any provider set on peerInfo must
                // be one, or the cast throws ClassCastException.
                DeviceLimitProvider provider = (DeviceLimitProvider) peerInfo.provider;
                if (provider != null) {
                    response.param = ((FileTransferBridge) provider).sendFile(peerId);
                }
            }
            response.result = 0;

            connectResult = 0;
            // Success is reported to the radar as -1, the value reportConnectResult treats as
            // success, not as the 0 stored in connectResult.
            reportConnectResult(-1);
        }
        sendMessage(MSG_SEND_PARCELABLE, 0, 0, response);
    }

    /**
     * Send bluetooth name to target end
     */
    public final void notifyBluetoothName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, nothing is sent.
        if (adapter != null) {
            Note idNote = new Note();
            idNote.text = adapter.getName();
            sendMessage(MSG_SEND_PARCELABLE, 0, 0, idNote);
        }
    }

    public final void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (handler == null) {
            Log.e(TAG, "sendMessage but mHandler is null");
            return;
        }
        // obtainMessage takes a pooled Message already aimed at handler, and sendToTarget only
        // queues it, so callers never wait for the handling.
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        msg.sendToTarget();
    }

    /**
     * Wraps the status in a HandoffSetupCommand and queues it for sending like the other outgoing
     * objects.
     */
    public final void notifyStatus(int status) {
        LogUtils.checkModuleLoggable(TAG);
        HandoffSetupCommand command = new HandoffSetupCommand();
        command.status = status;
        sendMessage(MSG_SEND_PARCELABLE, 0, 0, command);
    }

}
