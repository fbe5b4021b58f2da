/*
 * Relays callbacks from control channels, Bluetooth connectors and HiChain to a
 * HandoffSinkConnManager, mostly by sending it numbered sink messages. One class implements four
 * listener interfaces, and the kind given at construction selects the branch that onEvent and
 * onConnected take, so the same type serves several registrations. onMessage and onResult ignore
 * kind. The preemption handler installs kind 0 on a pairing channel.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import app.ble.MessageListener;
import app.handoff17.HandoffSinkAdapter;
import app.handoff2.TextHelper;
import app.handoff.dfx.NcDfxReporter;
import handoff.GarnetorErrorCodes;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff10.BluetoothChannel;
import handoff10.HandoffBtConnector;
import handoff10.UsbAccepter;
import handoff.security.HiChainManager;
import stream.ControlChannel;
import util.CommUtils;
import util.LogUtils;

import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

/**
 * Forwards channel, connect and hichain events to the sink connection manager; kind selects the event source.
 */
public final class SinkConnectionEventListener
    implements ControlChannel.Listener, MessageListener, HandoffBtConnector.ConnectListener,
        HiChainManager.ConnectResultCallback {
    /**
     * onEvent branches on 0, 3 and any other value; onConnected branches on 2 and any other value.
     */
    public final int kind;
    public final HandoffSinkConnManager manager;

    public SinkConnectionEventListener(HandoffSinkConnManager connManager, int kind) {
        this.kind = kind;
        manager = connManager;
    }

    @Override
    public void onMessage(ControlChannel message) {
        HandoffSinkConnManager BtConnMgr = this.manager;
        // Only Bluetooth channels are forwarded, as sink message 1; other channel types are
        // ignored.
        if (message instanceof BluetoothChannel) {
            BtConnMgr.sendSinkConnMessage(1, message);
        }
    }

    @Override
    public void onEvent(ControlChannel connMgr) {
        switch (kind) {
            // Kind 0 only forwards the event as message 7.
            case 0:
                manager.sendSinkConnMessage(7, connMgr);
                return;
            case 3:
                HandoffSinkConnManager connManager = manager;

                // An event arriving before the CONNECTED stage is also reported as a pad-phone BR
                // connect failure; in every case message 8 and the abnormal-disconnect point are
                // sent.
                if (connManager.connectionStage != HandoffSinkConnManager.ConnectionStage.CONNECTED) {
                    NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "BR", "05");
                }
                connManager.sendSinkConnMessage(8, connMgr);
                PhonePadSinkConnManager.SingletonHolder.instance.sendAbnormalDisconnectPoint("btAbnormalDisconnect",
                    FailInfo.FailType.FAIL_TYPE_BT.getId());
                return;
            default:
                // Other kinds release the device state, clear the connecting flag, stop and drop
                // any USB bulk server, and tell PcPadConnManager the bulk socket disconnected
                // unless it is already closed.
                HandoffSinkConnManager bluetoothConnection = manager;
                bluetoothConnection.releaseDeviceState();
                bluetoothConnection.isConnecting = false;

                // close bulk usb p2p server socket
                UsbConnectionManager usbConnectionManager = UsbConnectionManager.InstanceHolder.INSTANCE;
                LogUtils.logInfo("Handoff-UsbConnectionManager", "close bulk usb p2p server socket");
                UsbAccepter bulkServer = usbConnectionManager.bulkServer;
                if (bulkServer != null) {
                    bulkServer.stop();
                    usbConnectionManager.bulkServer = null;
                }
                PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                if (!pcPadConnManager.isClosed()) {
                    PcPadConnManager.getInstance().sendServiceMessage(
                        OnehopSdkServiceMessage.MESSAGE_BULK_CHANNEL_SOCKET_DISCONNECTED, null);
                    BdReportUtil.resetTimeInfo();
                }
        }
    }

    @Override
    public void onConnected(ControlChannel connMgr) {
        switch (kind) {
            case 2:
                HandoffSinkConnManager handoffSinkConnManager = manager;
                // Without a connection handler the result is only logged; a null channel means the
                // Bluetooth connect failed, and the client's error code is reported.
                if (handoffSinkConnManager.connHandler == null) {
                    Log.e("handoff Sink BtConnMgr", "onBluetoothAsyncConnectResult null mConnHandler");
                } else if (connMgr != null) {
                    handoffSinkConnManager.btConnectedTime = CommUtils.getElapsedMillis();
                    TextHelper.logDebugBuilderLong(TextHelper.startBuilder(
                        "HandoffConnectTime Sink: [Bt connected] Bluetooth mSocket.connected time="),
                        handoffSinkConnManager.btConnectedTime, "handoff Sink BtConnMgr");
                    handoffSinkConnManager.sendSinkConnMessage(3, connMgr);
                } else {
                    Log.e("handoff Sink BtConnMgr", "connect fail!");
                    PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_BT.getId(),
                        handoffSinkConnManager.btPairChannelClient.errorCode);
                }
                return;
            default:
                HandoffSinkConnManager pcConnManager = manager;
                Handler connHandler = pcConnManager.connHandler;
                if (connHandler == null) {
                    Log.e("handoff Sink BtConnMgr", "connect pc, mConnHandler is null");
                } else {
                    // Message 23 is removed from the handler queue before the result is handled,
                    // on both the failure and the success path.
                    connHandler.removeMessages(23);
                    if (connMgr == null) {
                        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                        radarTableManager.putField("errorCode", pcConnManager.asyncBtConnector.errorCode);
                        radarTableManager.reportCallPackage();
                        radarTableManager.reportStageResult(2, 2);
                        LogUtils.logInfo("handoff Sink BtConnMgr",
                            "connect pc, channel is null, errorCode:" + pcConnManager.asyncBtConnector.errorCode);
                        GarnetorDeviceStateManager garnetorDeviceStateManager = GarnetorDeviceStateManager.getInstance();
                        int errorCode = pcConnManager.asyncBtConnector.errorCode;
                        // The connector error code is mapped through GarnetorErrorCodes.codeMap,
                        // and a code missing from the map is reported as 7004.
                        Integer garnetorErrorCode = (Integer) GarnetorErrorCodes.codeMap.get(errorCode);
                        TextHelper.logDebugStringInt(" getPcGarnetorErrorCode:", errorCode, "Handoff-GarnetorErrorCodes");
                        garnetorDeviceStateManager.notifyDisconnected(garnetorErrorCode == null ? 7004 : garnetorErrorCode.intValue());
                        DftReporter dftReporter = DftReporter.InstanceHolder.INSTANCE;
                        FailInfo.FailType type = FailInfo.FailType.PC_FAIL_TYPE_BT_CONNECT;
                        dftReporter.reportFailType(DftReporter.DFT_EVENT_BASE, type.getId(),
                            pcConnManager.asyncBtConnector.errorCode);
                        BdReportUtil.reportResult(type.getId(), 2);
                    } else {
                        // Success is handled by posting onPairChannelConnected to connHandler, so
                        // it runs on the handler's thread rather than in this callback.
                        pcConnManager.connHandler.post(() -> pcConnManager.onPairChannelConnected(connMgr));
                    }
                }
        }
    }

    @Override
    public void onResult(boolean isSucc) {
        HandoffSinkConnManager sessionChannel = manager;
        LogUtils.logInfo("handoff Sink BtConnMgr", new StringBuilder().
            append("onServiceStatusChanged : ").append(isSucc).toString());
        // On success message 13 is sent and the adapter's statusCallback is cleared; a failure
        // only logs and changes no state.
        if (isSucc) {
            sessionChannel.sendSinkConnMessage(13, null);
            HandoffSinkAdapter.getInstance().statusCallback = null;
            return;
        }
        Log.e("handoff Sink BtConnMgr", "hichain reconnect failed");
    }
}
