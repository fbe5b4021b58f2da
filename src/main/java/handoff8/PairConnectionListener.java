/*
 * Reacts to the conflict state machine's preemption outcomes for one HandoffPairConnManager. On
 * timeout, if a Bluetooth channel is connected, it forwards the source manager's device id to the
 * device state machine. On an allowed preemption it sends a Notice through the pair session
 * helper, resets the helper, and queues a connection message for the paired device.
 */
package handoff8;

import android.text.TextUtils;

import app.handoff12.HandoffConnMgr;
import app.handoff.model.ClipTransferInfo;
import app.handoff.model.PairDevice;
import handoff.source.PhonePadSourceConnect;
import stream.ControlChannel;
import handoff.GarnetorDeviceStateMachine;
import handoff.GarnetorSourceManager;
import protocol.Notice;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.common.OneHopApplication;

public final class PairConnectionListener implements ConflictManageStateMachine.StateListener {
    public final HandoffPairConnManager connection;

    public PairConnectionListener(HandoffPairConnManager handoffPairConnManager) {
        this.connection = handoffPairConnManager;
    }

    @Override
    public final void onPreemptionTimeout() {
        // Only a connected Bluetooth channel matters here; the new PairDevice carries just the
        // source manager's device id and is sent as message 2.
        ControlChannel connectedBtChannel = HandoffConnMgr.getInstance().mConnectedBtChannel;
        if (connectedBtChannel != null) {
            PairDevice pairDevice = new PairDevice();
            pairDevice.deviceId = GarnetorSourceManager.InstanceHolder.INSTANCE.deviceId;
            GarnetorDeviceStateMachine.getInstance(OneHopApplication.themeContext).sendMessage(2, pairDevice);
            return;
        }
        LogUtils.logInfo("HandoffPairConnManager", "source is not connecting, no need process");
    }

    @Override
    public final void onPreemptionAllowed() {
        PairDevice connectedDevice = HandoffConnMgr.getInstance().mPairDev;
        // Returns early unless the connection manager records a paired device whose id is not
        // null.
        if (!(connectedDevice != null && !TextUtils.equals(connectedDevice.deviceId, null))) {
            LogUtils.logInfo("HandoffPairConnManager", "source is not connecting, no need process");
            return;
        }
        HandoffPairConnManager handoffPairConnManager = this.connection;
        PhonePadSourceConnect pairSessionHelper = handoffPairConnManager.pairSessionHelper;
        // The Notice is sent before reset, so it goes out through the helper's current session.
        if (pairSessionHelper != null) {
            pairSessionHelper.sendMessage(new Notice());
            handoffPairConnManager.pairSessionHelper.reset();
        }
        PairDevice pairDevice = handoffPairConnManager.pairDevice;
        // Message 62 carries a ClipTransferInfo built from this manager's pair device id; it is
        // skipped when that device is null.
        if (pairDevice != null) {
            HandoffConnMgr.getInstance().sendConnMessage(62, -1, 0, new ClipTransferInfo(null, pairDevice.deviceId, true));
        }
    }
}
