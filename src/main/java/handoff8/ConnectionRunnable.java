/*
 * Holds two pairing steps for one HandoffPairConnManager, picked by kind. Kind 0 builds a
 * HandoffComponentInitiator on the manager's context and hands it a fresh kind-1 instance for the
 * same manager. Any other kind computes the account trust state, stores it in the shared
 * GarnetorSourceManager and starts pairing on the manager's channel server. Both steps read the
 * manager's fields when they run, not when they are constructed.
 */
package handoff8;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

import java.util.Objects;

import app.handoff.model.PairDevice;
import handoff.HandoffComponentInitiator;
import handoff.GarnetorSourceManager;
import handoff.auth.HandoffSecConnector;
import handoff.auth2.DeviceListenerManager;
import util.LogUtils;

/**
 * Pairing steps run for a HandoffPairConnManager, selected by kind:
 * 0 starts component initialization, which then runs kind 1
 * 1 updates the trust state and starts pairing
 */
public final class ConnectionRunnable implements Runnable {
    public ConnectionRunnable(HandoffPairConnManager connectManager, int kind) {
        this.kind = kind;
        connection = connectManager;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                HandoffPairConnManager connectManager = connection;
                // The initiator is not stored here; the kind-1 runnable passed to it carries the
                // flow on to the trust and pairing step.
                HandoffComponentInitiator initiator = new HandoffComponentInitiator(connectManager.context, 7, new ConnectionRunnable(connectManager, 1), false);
                break;
            }
            default: {
                HandoffPairConnManager connectManager = connection;
                HandoffSecConnector secConnector = connectManager.channelServer;
                GarnetorSourceManager sourceManager = GarnetorSourceManager.InstanceHolder.INSTANCE;
                PairDevice device = connectManager.pairDevice;
                String deviceId = device.deviceId;
                String userId = device.userId;
                Objects.requireNonNull(sourceManager);
                LogUtils.logInfo("Handoff-GarnetorSourceManager", "updateTrustState...");
                // A device that the account check reports as trusted gives state 1 and any other
                // device gives 0. The same value is stored and passed to startPair, along with
                // whether DeviceListenerManager reports the device id online by MAC.
                int trustState = sourceManager.isAsyncAccountDeviceTrusted(deviceId, userId) ? 1 : 0;
                sourceManager.setTrustState(trustState);
                secConnector.startPair(trustState, DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnlineByMac(connectManager.pairDevice.deviceId));
                break;
            }
        }
    }

    public final int kind;

    public final HandoffPairConnManager connection;

}
