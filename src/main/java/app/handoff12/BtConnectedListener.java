/*
 * Handles a successful Bluetooth socket connection to a PairDevice. It attaches the control
 * channel to the device, records connection timestamps in the DFX report entries, and hands the
 * device to HandoffConnMgr's connection handler as message 15. The trace id from the connection
 * report entry is set for the whole callback and cleared at its end.
 */
package app.handoff12;

import android.os.Handler;
import android.util.Log;

import com.huawei.android.app.HiTrace;

import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import app.handoff.model.PairDevice;
import app.handoff2.TextHelper;
import handoff10.HandoffBtConnector;
import stream.ControlChannel;
import util.CommUtils;
import util.LogUtils;

public final class BtConnectedListener implements HandoffBtConnector.ConnectListener {
    public final HandoffConnMgr owner;
    public final PairDevice device;

    @Override // handoff10.HandoffBtConnector.ConnectListener
    public final void onConnected(ControlChannel channel) {
        HiTrace.setId(HandoffBdReport.getConnectionEntry().traceId);
        // The channel is stored on the device before posting, so whoever handles message 15
        // reaches it through the device object.
        this.device.channel = channel;
        LogUtils.logInfo("HandoffConnMgr",
                TextHelper.startBuilder("HandoffConnectTime Source: [Bt connected] Bluetooth mSocket.connected time=")
                .append(CommUtils.getElapsedMillis()).toString());
        HandoffBdReport.getConnectionEntry().bluetoothConnectTime = System.currentTimeMillis();
        HandoffBdReport.getContinuityApiEntry().continuityConnectTime = System.currentTimeMillis();
        NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "BR", "end");
        Handler handler = this.owner.mConnHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(15, 0, 0, this.device));
        } else {
            // With no handler the device is not posted; instead the attempt is reported as a
            // screen-share Bluetooth pair failure, keyed by the device's BR MAC.
            Log.e("HandoffConnMgr", "activeBTConnectPC null mConnHandler");
            HandoffBdReport.setRemotePackage(this.device.brMac);
            HandoffBdReport.reportShareScreenBtPairFail(0, false);
        }
        HiTrace.clearId();
    }

    public BtConnectedListener(HandoffConnMgr handoffConnMgr, PairDevice pairDevice) {
        this.owner = handoffConnMgr;
        this.device = pairDevice;
    }
}
