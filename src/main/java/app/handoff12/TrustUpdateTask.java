/*
 * Two-stage task that starts secure pairing with a trust level. Any non-zero kind hands a kind-0
 * copy of itself to a component initializer, and kind 0 computes the device's trust state and
 * starts pairing on the owner's secure connector. Owner and device are carried unchanged into the
 * copy.
 */
package app.handoff12;

import android.util.Log;

import app.handoff.model.PairDevice;
import handoff.HandoffComponentInitiator;
import handoff.GarnetorSourceManager;
import handoff.auth.HandoffSecConnector;
import handoff.auth2.DeviceListenerManager;
import util.LogUtils;

public final class TrustUpdateTask implements Runnable {
    public final int kind;
    public final HandoffConnMgr owner;
    public final PairDevice device;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    HandoffConnMgr handoffConnMgr = this.owner;
                    PairDevice pairDevice = this.device;
                    HandoffSecConnector secConnector = handoffConnMgr.mSecConnector;
                    // Both the connector and the device must be present; otherwise only an error
                    // is logged and no pairing starts.
                    if (secConnector != null && pairDevice != null) {
                        GarnetorSourceManager manager = GarnetorSourceManager.InstanceHolder.INSTANCE;
                        String mac = pairDevice.brMac;
                        String deviceId = pairDevice.deviceId;
                        LogUtils.logInfo("Handoff-GarnetorSourceManager", "updateTrustState...");
                        // Trust state is 1 when the device id is potentially trusted, else 0. The
                        // same value is stored in the manager and passed to startPair, together
                        // with whether the device's BR address is currently online.
                        int trustState = manager.isPotentialTrusted(deviceId) ? 1 : 0;
                        manager.setTrustState(trustState);
                        secConnector.startPair(trustState,
                                DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnlineByMac(pairDevice.brMac));
                    } else {
                        Log.e("HandoffConnMgr", "mSecConnectorServer or pairDev is null");
                    }
                    return;
                }
            default:
                {
                    HandoffConnMgr handoffConnMgr = this.owner;
                    PairDevice pairDevice = this.device;
                    // runs the trust update (kind 0) once the component is initialized
                    new HandoffComponentInitiator(handoffConnMgr.mContext, 7,
                            new TrustUpdateTask(handoffConnMgr, pairDevice, 0), false);
                    return;
                }
        }
    }

    public TrustUpdateTask(HandoffConnMgr handoffConnMgr, PairDevice pairDevice, int kind) {
        this.kind = kind;
        this.owner = handoffConnMgr;
        this.device = pairDevice;
    }
}
