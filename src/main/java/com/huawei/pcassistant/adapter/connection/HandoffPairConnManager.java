/*
 * Coordinates the phone side of opening a pairing session. A single instance from InstanceHolder
 * starts its own handler thread, registers listeners with HandoffConnMgr,
 * ConflictManageStateMachine and the source connect adapter, and keeps per-pairing state such as
 * the pair device, session channel and flags. createGarnetorSessionConnect posts the connect to
 * that thread, first asking HandoffConnMgr to drop a different connected device if there is one;
 * readyGarnetorConnect arms a 30 s open-session timeout and a 5 s pre-connect window. Timeouts and
 * failures end in handleOpenSessionFailure or clearConnectState, which close channels, reset
 * fields and mark MAIN_SERVICE_INIT_FINISH not ready.
 */
package com.huawei.pcassistant.adapter.connection;

import app.ble.BleUuids;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.model.PairDevice;
import protocol.Notice;
import app.handoff12.HandoffConnMgr;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.onehop.AppLifeManager;
import app.session.SessionServerManager;
import channel.Channel;
import handoff.HandoffComponentInitiator;
import handoff.HandoffSourceConnectAdapter;
import handoff.GarnetorDeviceStateMachine;
import handoff.GarnetorErrorCodes;
import handoff.GarnetorSourceManager;
import handoff.base.HandoffBase;
import handoff.auth.HandoffBtAccessory;
import handoff.auth.HandoffSecConnector;
import handoff.protocol.ConnectionConfigMessage;
import handoff.source.PhonePadSourceConnect;
import handoff10.BluetoothAccepter;
import handoff10.HandoffBtConnector;
import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;
import handoff4.Ipv4Util;
import handoff8.ActionConsumer;
import handoff8.ConnectionCallRunnable;
import handoff8.HandoffActionConsumer;
import handoff8.PairConnectionListener;
import handoff8.ReadyConnectionListener;
import handoff8.SessionAcceptManager;
import handoff8.SessionConnectBase;
import handoff8.SessionConnectManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import handoff.garnetor2.GarnetorDeviceStateManager;

import util.CommUtils;
import util.LogUtils;

public final class HandoffPairConnManager {
    /**
     * The notify methods hold this list's own lock for the whole loop and skip null entries.
     */
    public final List<HandoffConnMgr.ConnListener> listeners = TextHelper.synchronizedArrayList();

    public BluetoothAccepter bluetoothDeviceConnector = null;

    /**
     * cancelPairPc needs this set; closeChannel disconnects it and sets it to null.
     */
    public HandoffBtAccessory bluetoothAccepterServer = null;

    /**
     * Null means no session is open yet: readyGarnetorConnect only arms its timeouts and
     * pre-connect while it is null, and resetConnectState sets it back to null.
     */
    public HandoffChannel sessionChannel = null;

    public HandoffChannel pendingChannel = null;

    /**
     * Passed as the object of message 44 to HandoffConnMgr in closeChannel, then nulled by
     * resetConnectState.
     */
    public Channel sessionChannelInfo = null;

    /**
     * Its brMac is the address used for disconnects, state-machine events, the cancel notice and
     * saved device info; resetConnectState clears it.
     */
    public PairDevice pairDevice;

    /**
     * savePairedDeviceInfo stores its version both as the remote paired type and as the last
     * connect type.
     */
    public ConnectionConfigMessage pairResponse = null;

    public boolean isPairing = false;

    public boolean isHandoffStarted = false;

    public boolean isCanceled = false;

    public String pairedDeviceId = null;

    public String pendingDeviceId = null;

    public HandlerThread pairHandlerThread = null;

    /**
     * Runs on pairHandlerThread: message 1 is the 30 s open-session timeout, 2 releases connectors
     * after 5 s, 3 reports a failed idle disconnect.
     */
    public HandoffPairConnManager.PairConnHandler pairConnHandler;

    /**
     * Read by PairSessionCallback.onClosed to decide whether a close is reported as a pair
     * failure.
     */
    public boolean isRemoteConnecting = false;

    public Context context;

    /**
     * Set by cancelPairPc; cleared when the data path comes up and isTypeTwoOrEight accepts the
     * remote paired type.
     */
    public AtomicBoolean isCancelling = new AtomicBoolean(false);

    public HandoffBtConnector preBluetoothConnector;

    public HandoffSecConnector channelServer;

    public GarnetorDeviceStateManager.StateListener sessionStateListener;

    /**
     * PairSessionCallback.onStatus sends status codes through it; releaseConnectors stops it and
     * sets it to null.
     */
    public HandoffConnectorServer readyConnectorServer;

    public ChannelConfig sessionRequest;

    public boolean isSessionReady = false;

    public AtomicBoolean isDataPathConnected = new AtomicBoolean(false);

    /**
     * Keyed by open direction: 0 maps to SessionAcceptManager, 1 to SessionConnectManager; any
     * other direction finds no entry, and createSessionConnect then opens nothing.
     */
    public HashMap<Integer, SessionConnectBase> sessionOpeners = new HashMap<Integer, SessionConnectBase>(2) {
        {
            put(0, new SessionAcceptManager());
            put(1, new SessionConnectManager());
        }
    };

    public PhonePadSourceConnect pairSessionHelper;

    /**
     * True while the pairing runs over the soft-bus (SyraTec) link; HandoffConnMgr then answers
     * through businessAccessory instead of reporting the command channel here.
     */
    public boolean isSyraTecConnect = false;

    public HandoffBase businessAccessory = null;

    /** Cleared by HandoffConnMgr when the pad it was pairing with disconnects. */
    public AtomicBoolean isNewDevicePairing = new AtomicBoolean(false);

    /** Set from the pair type each time a command channel is reported: true for USB (type 5). */
    public boolean wiredConnected = false;

    /** Read by ReconnectionManager: a reconnect is only requested while this is set. */
    public boolean supportReconnection = false;

    /** This phone's udid, pushed into the source manager by refreshDeviceId. */
    public String sinkUdid = null;

    /**
     * Only onPairAddrChanged acts: it marks a pending disconnect on the device state machine and
     * reports event 10 for the source manager's brMac; the channel callbacks are empty.
     */
    public HandoffConnMgr.ConnListener handoffListener = new HandoffConnMgr.ConnListener() {
        @Override
        public final void onCmdChannelReady(HandoffChannel channel) {
        }

        @Override
        public final void onCmdChannelDisconnected(HandoffChannel channel) {
        }

        @Override
        public final void onPairAddrChanged(String pairAddr) {
            LogUtils.logInfo("HandoffPairConnManager", "onHandoffConnected");
            GarnetorDeviceStateMachine deviceStateMachine = GarnetorDeviceStateMachine.getInstance(HandoffPairConnManager.this.context);
            deviceStateMachine.pendingDisconnect = true;
            deviceStateMachine.reportEvent(10, GarnetorSourceManager.InstanceHolder.INSTANCE.brMac);
        }
    };

    /**
     * On a ready data path it reports event 9, may clear isCancelling, and only then sets
     * isDataPathConnected, which bluetoothListener.isDataPathReady returns.
     */
    public HandoffConnMgr.DataPathListener dataPathListener = new HandoffConnMgr.DataPathListener() {
        @Override
        public final void onDataPathReady() {
            LogUtils.logInfo("HandoffPairConnManager", "onDataPathConnected ");
            GarnetorDeviceStateMachine.getInstance(HandoffPairConnManager.this.context).reportEvent(9, GarnetorSourceManager.InstanceHolder.INSTANCE.brMac);
            if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(HandoffPairConnManager.this.context))) {
                HandoffPairConnManager.this.isCancelling.set(false);
            }

            HandoffPairConnManager.this.isDataPathConnected.set(true);
        }

        @Override
        public final void onDataPathFailed() {
        }

        @Override
        public final void onDataPathStopped() {
        }
    };

    public BrChannelListener brChannelListener = new BrChannelListener();

    /**
     * onBusinessReady hands pairConnHandler to HANDLER_REMOVE_CONNECT_TIMEOUT only when the
     * handler exists; Optional skips a null one.
     */
    public HandoffSourceConnectAdapter.BusinessStateCallback bluetoothListener = new HandoffSourceConnectAdapter.BusinessStateCallback() {
        @Override
        public final void onBusinessReady() {
            Optional.ofNullable(HandoffPairConnManager.this.pairConnHandler).ifPresent(HandoffActionConsumer.HANDLER_REMOVE_CONNECT_TIMEOUT);
        }

        @Override
        public final boolean isDataPathReady() {
            return HandoffPairConnManager.this.isDataPathConnected.get();
        }
    };

    /**
     * Counterpart of notifyCmdChannelDisconnected: every listener hears the command channel that
     * just opened.
     */
    public void notifyCmdChannelReady(HandoffChannel channel, String addr) {
        LogUtils.logInfo("HandoffPairConnManager", "notifyCmdChannelReady");
        // Computed before any listener runs, so listeners reading wiredConnected see the type for
        // this channel.
        this.wiredConnected = HandoffConnMgr.getInstance().mPairType == 5;
        synchronized (this.listeners) {
            for (HandoffConnMgr.ConnListener listener : listeners) {
                if (listener != null) {
                    listener.onCmdChannelReady(channel);
                }
            }
        }
    }

    /**
     * True while a pairing runs over a session channel that is still open.
     */
    public synchronized boolean isConnectedAndPairing() {
        // Both fields are read under this instance's monitor, the same one resetConnectState holds
        // while clearing them.
        return this.isPairing && this.sessionChannel != null;
    }

    /**
     * Puts this phone's udid into the source manager as device type 011, as HandoffConnMgr does
     * when it adds the trusted device. A null udid leaves the old one.
     */
    public void refreshDeviceId() {
        if (this.sinkUdid != null) {
            GarnetorSourceManager.InstanceHolder.INSTANCE.setDeviceInfo("011", this.sinkUdid);
        }
    }

    /**
     * Unlike notifyCmdChannelReady it leaves wiredConnected as it was; addr is not used by either.
     */
    public void notifyCmdChannelDisconnected(HandoffChannel channel, String addr) {
        synchronized (this.listeners) {
            for (HandoffConnMgr.ConnListener listener : listeners) {
                if (listener != null) {
                    listener.onCmdChannelDisconnected(channel);
                }
            }
        }
    }

    /**
     * closeChannel runs first so message 44 still carries sessionChannelInfo before
     * resetConnectState nulls it.
     */
    public synchronized void clearConnectState() {
        LogUtils.logInfo("HandoffPairConnManager", "clearConnectState");
        this.closeChannel();
        this.resetConnectState();
    }

    public synchronized void closeChannel() {
        LogUtils.logInfo("HandoffPairConnManager", "closeChannel");
        // Dropping pending messages 1 and 2 stops a queued timeout or connector release from
        // acting after the close; a pending message 3 stays.
        if (this.pairConnHandler != null) {
            this.pairConnHandler.removeMessages(1);
            this.pairConnHandler.removeMessages(2);
        }

        if (this.bluetoothAccepterServer != null) {
            this.bluetoothAccepterServer.disconnect();
            this.bluetoothAccepterServer = null;
        }

        this.releaseConnectors();
        Handler connMgrHandler = HandoffConnMgr.getInstance().mConnHandler;
        if (connMgrHandler != null) {
            // Message 44 with arg1 2 goes to HandoffConnMgr's handler only when that handler
            // exists; the channel info may be null.
            connMgrHandler.sendMessage(connMgrHandler.obtainMessage(44, 2, 0, this.sessionChannelInfo));
        }
    }

    /**
     * Not synchronized; the handler also calls it when message 2 fires. preBluetoothConnector is
     * stopped but kept, because it is only assigned in the constructor and readyGarnetorConnect uses
     * it again.
     */
    public void releaseConnectors() {
        if (this.readyConnectorServer != null) {
            this.readyConnectorServer.stop();
            this.readyConnectorServer = null;
        }

        if (this.preBluetoothConnector != null) {
            this.preBluetoothConnector.stopAsyncConnect();
        }

    }

    /**
     * With a different device connected, a disconnect request is sent and the connect runnable is
     * posted 2 s later with last argument 0; otherwise it is posted at once with 1. Example:
     * current device MAC A and btAddress B take the delayed path; btAddress A posts immediately. A
     * null handler only logs.
     */
    public synchronized void createGarnetorSessionConnect(String btAddress, String id, String name, int direction) {
        LogUtils.logInfo("HandoffPairConnManager", "createGarnetorSessionConnect");
        if (this.pairConnHandler == null) {
            Log.e("HandoffPairConnManager", "mPairConnHandler is null");
        } else {
            if (this.isExistConnectedDevice(btAddress)) {
                this.disconnectExistDevice(btAddress);
                this.pairConnHandler.postDelayed(new ConnectionCallRunnable(this, id, name, direction, 0), 2000L);
            } else {
                this.pairConnHandler.post(new ConnectionCallRunnable(this, id, name, direction, 1));
            }

        }
    }

    public void createSessionConnect(String id, String name, int direction) {
        // Read from the singleton, not from this; the flag selects the IPv4 protocol types and is
        // logged as coexistence with the hotspot.
        boolean isCoexistWithHotpot = InstanceHolder.INSTANCE.isHandoffStarted;
        LogUtils.logInfo("HandoffPairConnManager", "createSessionConnect, openSessionDirection:" + direction + ", isCoexistWithHotpot: " + isCoexistWithHotpot);
        final ChannelConfig sessionRequest = new ChannelConfig(id, "com.huawei.pcassistant.phonepad-connect-channel", PadCommonUtils.DEFAULT_CHANNEL, Ipv4Util.getProtocolTypesV4(isCoexistWithHotpot));
        sessionRequest.label = name;
        this.sessionRequest = sessionRequest;
        HandoffBdReport.getConnectionEntry().cmdChannelConnBegin = System.currentTimeMillis();
        // The request is stored and the connect start time stamped before the opener runs; an
        // unknown direction yields an empty Optional and nothing is opened.
        Optional.ofNullable((SessionConnectBase) this.sessionOpeners.get(direction)).ifPresent(new ActionConsumer(this, sessionRequest, 0));
    }

    public void disconnectExistDevice(String btAddress) {
        // Rechecked here so a call with the current device's own address sends nothing; message 53
        // carries the connected device's brMac.
        if (this.isExistConnectedDevice(btAddress)) {
            HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
            Handler connMgrHandler = connMgr.mConnHandler;
            if (connMgrHandler != null) {
                PairDevice connectedDevice = connMgr.mPairDev;
                if (connectedDevice != null) {
                    connMgrHandler.sendMessage(connMgrHandler.obtainMessage(53, 0, 0, connectedDevice.brMac));
                }
            }
        }
    }

    public synchronized void handleNotifyDisconnectTask(String deviceAddress) {
        boolean isNotifyDisconnectSuccess = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.disconnectIfIdle(deviceAddress);
        LogUtils.logInfo("HandoffPairConnManager", "handleNotifyDisconnectTask, isNotifyDisconnectSuccess:" + isNotifyDisconnectSuccess);
        // On failure, message 3 with the address is scheduled 5 s out, replacing any pending one;
        // that message reports event 3 and notifies the conflict state machine rather than
        // retrying the disconnect.
        if (!isNotifyDisconnectSuccess) {
            if (this.pairConnHandler != null) {
                this.pairConnHandler.removeMessages(3);
                this.pairConnHandler.sendMessageDelayed(this.pairConnHandler.obtainMessage(3, deviceAddress), 5000L);
            }

        }
    }

    public boolean isExistConnectedDevice(String address) {
        PairDevice pairDevice = HandoffConnMgr.getInstance().mPairDev;
        // True only when some device is current and its MAC differs from address. Example: current
        // A, address B gives true; current A with address A, or no current device, gives false.
        // TextUtils.equals treats two nulls as equal.
        boolean exists = pairDevice != null && !TextUtils.equals(pairDevice.brMac, address);
        SinkLogHelper.logStringAndFlag("isExistConnectedDevice:", exists, "HandoffPairConnManager");
        return exists;
    }

    public boolean isPairingWithTypeTwoDevice() {
        int type = HandoffManager.getInstance().getRemotePairedDevicesType(this.context);
        // Needs both a remote paired type of 2 read from HandoffManager and a pairing in progress.
        return type == 2 && this.isPairing;
    }

    public void cancelPairPc() {
        if (this.bluetoothAccepterServer == null) {
            Log.e("HandoffPairConnManager", "mBluetoothAccepterServer is null, don't disconnect device");

        } else {
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            // The radar record gets bizState 1 and stage 7 result 3 before the cancel notice goes
            // out.
            radarTableManager.putField("bizState", 1);
            radarTableManager.reportStageResult(7, 3);
            this.isCancelling.set(true);
            HandoffBtAccessory accessory = this.bluetoothAccepterServer;
            Objects.requireNonNull(accessory);
            Notice notice = new Notice();
            LogUtils.logInfo("HandoffBtAcc", TextHelper.startBuilder("notify cancel pair pc start. channel is ").append(accessory.channel).toString());
            // The notice reuses Notice fields: kind 0, title set to the local adapter's name when
            // available, and the text fields blanked.
            notice.kind = 0;
            BluetoothAdapter adapter = accessory.btAdapter;
            if (adapter != null) {
                notice.title = adapter.getName();
            } else {
                Log.e("HandoffBtAcc", "mAdapter is null !");
            }
            notice.subtitle = "";
            notice.url = "";
            notice.imageUrl = "";
            // Field 6 carries the pairing peer's BR MAC as a long; the peer checks it against its own.
            notice.timestamp = CommUtils.strMacToLong(this.pairDevice != null ? this.pairDevice.brMac : null);
            ModelChannel channel = accessory.channel;
            // Without a channel the notice is not sent, but the singleton is still marked
            // canceled.
            if (channel != null) {
                channel.send(notice);
            }
            InstanceHolder.INSTANCE.isCanceled = true;
        }
    }

    /**
     * The idle-disconnect result is ignored; business 2 is removed and state cleared even when no
     * pair device is set.
     */
    public void disconnectPairDevice() {
        if (this.pairDevice != null) {
            String id = this.pairDevice.brMac;
            HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.disconnectIfIdle(id);
        }

        AppLifeManager.getInstance().removeBusiness(2);
        this.clearConnectState();
    }

    public void readyGarnetorConnect(PairDevice pairDevice) {
        synchronized (this) {
            // First lock: arm the 30 s open-session timeout only while no session exists,
            // replacing any earlier one.
            if (this.pairConnHandler != null && this.sessionChannel == null) {
                LogUtils.logInfo("HandoffPairConnManager", "sendWaitRemoteOpenSessionTimeoutMsg");
                this.pairConnHandler.removeMessages(1);
                this.pairConnHandler.sendEmptyMessageDelayed(1, 30000L);
            }
        }

        String address = pairDevice.brMac;
        synchronized (this) {
            LogUtils.logInfo("HandoffPairConnManager", "readyGarnetorBluetoothConnect");
            // Second lock rechecks the session, since it may have opened between the two blocks.
            if (this.sessionChannel != null) {
                Log.e("HandoffPairConnManager", "session open success, no need ready bluetooth connection");
            } else if (this.preBluetoothConnector != null && address != null) {
                if (this.pairConnHandler != null) {
                    // Message 2 releases the connectors after 5 s unless removed first, as
                    // closeChannel does. Example: called at 0 s with no session, connectors are
                    // released at 5 s and the session fails with the timeout code at 30 s unless
                    // either message is removed.
                    this.pairConnHandler.removeMessages(2);
                    this.pairConnHandler.sendEmptyMessageDelayed(2, 5000L);
                }

                this.preBluetoothConnector.setNeedRadarReport(false);
                this.preBluetoothConnector.connect(address, new ReadyConnectionListener(this));
            } else {
                Log.e("HandoffPairConnManager", "mPreBluetoothConnector or bt address is null");
            }
        }

        // Radar reporting and the initiator run outside the lock and even when a session already
        // exists; the network id is masked in the middle before it is stored.
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("netId", DataMaskUtil.maskMiddle(pairDevice.networkId));
        radarTableManager.putField("localSessName", "com.huawei.pcassistant.phonepad-connect-channel");
        radarTableManager.reportCallPackage();
        radarTableManager.advanceStage(5);
        // The instance is not kept; only its construction matters here.
        new HandoffComponentInitiator(this.context, 7, null, false);
    }

    public void handleOpenSessionFailure(int errorCode, int stage) {
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        radarTableManager.putField("errorCode", errorCode);
        radarTableManager.reportCallPackage();
        radarTableManager.reportStageResult(5, 2);
        // Events go out before clearConnectState, which nulls pairDevice; after that the MAC would
        // no longer be available.
        if (this.pairDevice != null) {
            ArrayList cacheList = CommUtils.allowedPathPrefixes;
            GarnetorDeviceStateMachine.getInstance(OneHopApplication.themeContext).reportEvent(stage, this.pairDevice.brMac);
            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(3, this.pairDevice.brMac);
        }

        this.clearConnectState();
        this.reportOpenSessionFail(errorCode);
    }

    public synchronized void resetConnectState() {
        LogUtils.logInfo("HandoffPairConnManager", "resetConnectState");
        RadarTableManager.InstanceHolder.INSTANCE.removeRadarTable();
        HandoffConnMgr.getInstance().dataPathCallback = null;
        this.pairDevice = null;
        // Marking MAIN_SERVICE_INIT_FINISH not ready makes a later
        // PairSessionCallback.onChannelOpened defer its work until that node is notified ready
        // again.
        BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.MAIN_SERVICE_INIT_FINISH, false);
        this.pairedDeviceId = null;
        this.sessionChannel = null;
        this.sessionChannelInfo = null;
        this.isPairing = false;
        SessionServerManager.removeManager("com.huawei.pcassistant.phonepad-connect-channel");
        if (this.pairSessionHelper != null) {
            this.pairSessionHelper.reset();
        }

        this.isSessionReady = false;
    }

    public void savePairedDeviceInfo() {
        // Both pairDevice and pairResponse must be set; otherwise it logs and saves nothing.
        if (this.pairDevice == null) {
            Log.e("HandoffPairConnManager", "mPairDev is null");

        } else if (this.pairResponse == null) {
            Log.e("HandoffPairConnManager", "mPairRsp is null");

        } else {
            HandoffManager.getInstance().setRemotePairedDevicesType(this.context, this.pairResponse.version);
            HandoffManager.getInstance().setRemotePairedDevicesName(this.context, this.pairResponse.deviceName);
            HandoffManager.getInstance().setLastConnectDeviceType(this.context, this.pairResponse.version);
            HandoffManager.getInstance().setLastPairedDevicesModelId(this.context, this.pairDevice.modelId);
            HandoffManager.getInstance().setLastPairedDevicesSubModelId(this.context, this.pairDevice.subModelId);
            HandoffManager.getInstance().setLastPairedClientVersion(this.context, this.pairDevice.clientVersion);
            HandoffManager.getInstance().setLastPairedPcType(this.context, this.pairDevice.pcType);
            HandoffManager.getInstance().setLastPairedDevicesName(this.context, this.pairDevice.deviceName);
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(this.context, this.pairDevice.brMac);
        }
    }

    public void reportOpenSessionFail(int errorCode) {
        int connectionFailStage = 0;
        // Example: 206603 or 206604 report stage 3; any other code, such as 206600, reports stage
        // 0.
        if (errorCode == 206603 || errorCode == 206604) {
            connectionFailStage = 3;
        }

        HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION, errorCode, connectionFailStage);
    }

    public HandoffPairConnManager() {
        LogUtils.logInfo("HandoffPairConnManager", "init");
        ArrayList cacheList = CommUtils.allowedPathPrefixes;
        this.context = OneHopApplication.themeContext;
        // The thread starts and the handler exists before any listener is registered, so callbacks
        // that touch pairConnHandler find it set.
        this.pairHandlerThread = new HandlerThread("HandoffPairConnManagerThread");
        this.pairHandlerThread.start();
        this.pairConnHandler = this.new PairConnHandler(this.pairHandlerThread.getLooper());
        Objects.requireNonNull(BleUuids.getInstance());
        this.preBluetoothConnector = BleUuids.uuidA849;
        // Registration publishes this instance to the other managers before the constructor
        // returns.
        HandoffConnMgr.getInstance().registerConnListener(this.handoffListener);
        HandoffConnMgr.getInstance().registerDataPathListener(this.dataPathListener);
        ConflictManageStateMachine.InstanceHolder.instance.addListener(new PairConnectionListener(this));
        HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE.addBusinessStateCallback(this.bluetoothListener);
    }

    public final class PairConnHandler extends Handler {
        public PairConnHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("HandoffPairConnManager", "handleMessage ERROR! msg is null");

            } else {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "),
                    msg.what, "HandoffPairConnManager");
                int errorCode;
                switch (msg.what) {
                    case 1:
                        // Message 1: the open session timed out; the error code comes from the
                        // assistant subsystem id with offsets 14 and 28, and the stage from
                        // getOpenSessionFailCode(28).
                        errorCode = PadCommonUtils.getErrorCodeWithOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 14, 28);
                        HandoffPairConnManager.this.handleOpenSessionFailure(errorCode, GarnetorErrorCodes.getOpenSessionFailCode(28));
                        break;
                    case 2:
                        // Message 2 stops the pre-connection pieces but leaves session state
                        // untouched.
                        HandoffPairConnManager.this.releaseConnectors();
                        break;
                    case 3:
                        Object obj = msg.obj;
                        // Only a String object is acted on; the event reports that address, while
                        // the conflict state machine gets message 3 with no address.
                        if (obj instanceof String) {
                            HandoffSourceConnectAdapter sourceAdapter = HandoffSourceConnectAdapter.SourceSingletonHolder.INSTANCE;
                            String address = (String) obj;
                            Objects.requireNonNull(sourceAdapter);
                            GarnetorDeviceStateMachine.getInstance(OneHopApplication.themeContext).reportEvent(3, address);
                            ConflictManageStateMachine.InstanceHolder.instance.sendMessage(3);
                        }
                    default:
                }
            }
        }
    }

    public static final class InstanceHolder {
        /**
         * Created on first access to INSTANCE by JVM class initialization, which starts the
         * handler thread and registers all listeners.
         */
        public static final HandoffPairConnManager INSTANCE = new HandoffPairConnManager();
    }
}
