/*
 * Groups eleven no-argument actions behind Runnable, each chosen by the kind fixed in the
 * constructor and exposed as a shared constant. Every action works on process-wide singletons. The
 * actions report or dispatch a preemption result, replace the Bluetooth accessory server after a
 * device restart, disconnect or close pad channels, or report a disconnect. Others start the PIN
 * activity, refresh sink state after a P2P connection, or start the close-range listener service.
 * The runnable holds nothing but kind, so running the same constant twice repeats its action.
 */
package handoff8;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PinConnManager;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.Optional;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff.auth.HandoffBtAccessory;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.MessageFactory;
import handoff11.HicomApi;
import handoff4.ConnectionJsonUtils;
import handoff4.PadCommonUtils;
import util.CommUtils;
import util.PowerKitUtil;

/**
 * An indirected-call target for switchable Runnable implementations.
 */
public final class HandoffRunnable implements Runnable {
    /**
     * Each constant's number is its kind; kinds 5 and 6 run the same closeBulkChannel call.
     */
    public static final HandoffRunnable CONFLICT_PREEMPT_SUCCESS = new HandoffRunnable(0);
    public static final HandoffRunnable CONFLICT_PREEMPT_DENIED = new HandoffRunnable(1);
    public static final HandoffRunnable CONFLICT_PREEMPT_HANDLE = new HandoffRunnable(2);
    public static final HandoffRunnable DEVICE_RESTART_TASK = new HandoffRunnable(3);
    public static final HandoffRunnable SINK_MANAGER_STOP = new HandoffRunnable(4);
    public static final HandoffRunnable SINK_MANAGER_FLUSH = new HandoffRunnable(5);
    public static final HandoffRunnable SINK_MANAGER_FLUSH_ALT = new HandoffRunnable(6);
    public static final HandoffRunnable DEVICE_SERVICE_STOP = new HandoffRunnable(7);
    public static final HandoffRunnable SINK_SERVICE_CLOSE = new HandoffRunnable(8);
    public static final HandoffRunnable SINK_STATE_REFRESH = new HandoffRunnable(9);
    public static final HandoffRunnable START_RANGE_LISTENER = new HandoffRunnable(10);

    public final int kind;

    /**
     * Kinds outside 0 to 9 all run the default branch, which starts the close-range listener
     * service.
     */
    public HandoffRunnable(int kind) {
        this.kind = kind;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 1 call notifyPreemptionResult with success or denied. Kind 2 instead
                // calls dispatchPreemptionResult with success, a different entry point on the same
                // manager.
                ConflictControlManager.SingletonHolder.INSTANCE.notifyPreemptionResult(ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS);
                break;
            }
            case 1: {
                ConflictControlManager.SingletonHolder.INSTANCE.notifyPreemptionResult(ConflictControlManager.PreemptionResult.PREEMPTION_DENIED);
                break;
            }
            case 2: {
                ConflictControlManager.SingletonHolder.INSTANCE.dispatchPreemptionResult(ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS);
                break;
            }
            case 3: {
                HandoffPairConnManager mgr = HandoffPairConnManager.InstanceHolder.INSTANCE;
                // The local device id may be absent; orElse(null) then stores null in sinkUdid
                // instead of throwing.
                mgr.sinkUdid = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
                mgr.refreshDeviceId();
                // pairState is reset to -1 only when the connector server exists.
                if (HandoffConnMgr.getInstance().mBtConnectorServer != null) {
                    HandoffConnMgr.getInstance().mBtConnectorServer.pairState = -1;
                }
                PowerKitUtil.getInstance().refreshPowerKit();
                // An existing accessory server is disconnected and cleared before the replacement
                // is built, so this path does not leave the old server connected.
                HandoffBtAccessory server = mgr.bluetoothAccepterServer;
                if (server != null) {
                    server.disconnect();
                    mgr.bluetoothAccepterServer = null;
                }
                HandoffChannel channel = mgr.sessionChannel;
                String remoteAddr1 = HandoffConnMgr.getInstance().mConnectedBtAddress;
                // The new server wraps a ModelChannel built over the current session channel with
                // MessageFactory.INSTANCE and the HicomApi ack frame. startSts is called on it
                // right after it is assigned.
                ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel, MessageFactory.INSTANCE, HicomApi.getAckFrame());
                mgr.bluetoothAccepterServer = new HandoffBtAccessory(OneHopApplication.themeContext, HandoffConnMgr.getInstance(), modelChannel);
                mgr.bluetoothAccepterServer.startSts();
                // isCancelling is cleared only after the new server has started. The connection
                // manager then copies mPairDev into pairInfo and is notified with state 2 and the
                // session channel.
                mgr.isCancelling.set(false);
                HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
                HandoffChannel sessionChannel = mgr.sessionChannel;
                connMgr.pairInfo = connMgr.mPairDev;
                connMgr.notifyConnectState(2, sessionChannel);
                break;
            }
            case 4: {
                PcPadConnManager.getInstance().disconnectGarnetorIfConnected();
                break;
            }
            case 5: {
                PcPadConnManager.getInstance().closeBulkChannel();
                break;
            }
            case 6: {
                PcPadConnManager.getInstance().closeBulkChannel();
                break;
            }
            case 7: {
                GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
                break;
            }
            case 8: {
                PinConnManager.InstanceHolder.instance.startPinActivity();
                break;
            }
            case 9: {
                // Stores the local device id, or null when absent, as nearbyLocalId before
                // capacity negotiation is sent.
                HandoffSinkConnManager.getInstance().nearbyLocalId = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
                PhonePadSinkConnManager.SingletonHolder.instance.sendCapacityNegotiation();
                ConnWifiP2pSetupResponse setupResponse = new ConnWifiP2pSetupResponse();
                // The peer address, null if unset, is converted with strIpToInt into a fresh setup
                // response. That response is processed as a successful P2P connect before
                // onCmdChannelReady is called.
                setupResponse.ip = CommUtils.strIpToInt(Optional.ofNullable(HandoffSinkP2pConnManager.getInstance().peerAddress).orElse(null));
                HandoffSinkConnManager.getInstance().processP2pConnectSuccessMsg(setupResponse);
                HandoffSinkConnManager.getInstance().onCmdChannelReady();
                break;
            }
            default: {
                // Skips starting the service when no intent has been prepared or
                // isForegroundAppSpecialType returns true; the log describes the latter case as a
                // game in the foreground.
                if (ConnectionJsonUtils.intent == null || PadCommonUtils.isForegroundAppSpecialType()) {
                    Log.e("handoff-ConnectionUtil", "mPadBusinessIntent is null or foreGround app is game");
                } else {
                    Context ctx = OneHopApplication.themeContext;
                    // The shared intent is changed in place, its action and component overwritten
                    // on every run. createRelative resolves the leading-dot class name against the
                    // given package, so the intent targets .service.CloseRangeListenerService in
                    // that package.
                    ConnectionJsonUtils.intent.setAction("com.huawei.iconnect.action.DEVICE_UPDATE");
                    ConnectionJsonUtils.intent.setComponent(ComponentName.createRelative("com.huawei.pcassistant", ".service.CloseRangeListenerService"));
                    ctx.startService(ConnectionJsonUtils.intent);
                }
                break;
            }
        }
    }
}
