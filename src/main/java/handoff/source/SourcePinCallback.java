/*
 * Receives the outcome of the PIN input opened during a source handoff. An entered code is padded
 * and stored in three places, then the key exchange starts. Cancel and dismiss both stop the PIN
 * connection server but report different states to the notify state machine.
 */
package handoff.source;

import app.handoff.connect.ConnectNotifyStateMachine;

import handoff.pin.HandoffConnServer;
import handoff.pin.PinConnManager;

import util.HandoffSecurity;

import hichain.HiChainPcAdapter;

import java.util.Objects;

public final class SourcePinCallback implements PinConnManager.PinInputListener {
    @Override // handoff.pin.PinConnManager.PinInputListener
    public final void onCancelled() {
        PinConnManager instance = PinConnManager.InstanceHolder.INSTANCE;
        HandoffConnServer connServer = instance.server;
        if (connServer != null) {
            connServer.stop();
        }
        // Message 18 is the one onRemotePaired sends for result 2. Cancel also sets the PIN
        // manager status to -1, which dismiss does not.
        ConnectNotifyStateMachine.getInstance().sendMessage(18);
        instance.updateStatus(-1);
    }

    @Override // handoff.pin.PinConnManager.PinInputListener
    public final void onCodeEntered(String code) {
        PinConnManager instance = PinConnManager.InstanceHolder.INSTANCE;
        Objects.requireNonNull(instance);
        HiChainPcAdapter manager = HiChainPcAdapter.getInstance();
        // the entered PIN is padded with ten zeros
        String pin = code + "0000000000";
        // The same padded string goes to the adapter, to the static HandoffSecurity field and,
        // when present, to the chain manager, so they all hold one value.
        manager.pinCode = pin;
        HandoffSecurity.pinCode = pin;
        if (manager.hiChainManager != null) {
            manager.hiChainManager.pin = pin;
        }
        HiChainPcAdapter pcAdapter = HiChainPcAdapter.getInstance();
        // Peer id and pinReady are set first. With no chain manager, this state is recorded but no
        // exchange begins.
        pcAdapter.peerDeviceId = instance.device.deviceId;
        pcAdapter.pinReady = true;
        if (pcAdapter.hiChainManager != null) {
            pcAdapter.hiChainManager.startPakeClientRequest(32);
        }
    }

    @Override // handoff.pin.PinConnManager.PinInputListener
    public final void onDismissed() {
        HandoffConnServer connServer = PinConnManager.InstanceHolder.INSTANCE.server;
        if (connServer != null) {
            connServer.stop();
        }
        // Message 21 matches the one onRemotePaired sends for result 4.
        ConnectNotifyStateMachine.getInstance().sendMessage(21);
    }
}
