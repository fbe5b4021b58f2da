/*
 * Completes the preparatory Bluetooth connection for one HandoffPairConnManager. A null channel
 * closes the pending socket. If a session channel already exists, the new Bluetooth channel is
 * redundant and is closed. Otherwise any previous ready server is stopped and replaced with a
 * HandoffConnectorServer built over the wrapped channel, given a PairConnCallback, and started.
 */
package handoff8;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff.auth.ParcelReceiver;
import handoff10.BluetoothChannel;
import handoff10.HandoffBtConnector;
import handoff11.HicomApi;
import protocol.MessageRegistryBeta;
import stream.ControlChannel;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.connection.PairConnCallback;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.Objects;

public final class ReadyConnectionListener implements HandoffBtConnector.ConnectListener {
    public final HandoffPairConnManager connManager;

    public ReadyConnectionListener(HandoffPairConnManager handoffPairConnManager) {
        this.connManager = handoffPairConnManager;
    }

    @Override
    public final void onConnected(final ControlChannel controlChannel) {
        // Message 2 is removed first, on every outcome including failure.
        this.connManager.pairConnHandler.removeMessages(2);
        if (controlChannel == null) {
            Log.e("HandoffPairConnManager", "readyGarnetorBluetoothConnect fail");
            this.connManager.preBluetoothConnector.closeSocket();
        } else {
            final HandoffPairConnManager handoffPairConnManager = this.connManager;
            Objects.requireNonNull(handoffPairConnManager);
            LogUtils.logInfo("HandoffPairConnManager", "readyGarnetorBluetoothConnectSuccess");
            if (handoffPairConnManager.sessionChannel != null) {
                LogUtils.logInfo("HandoffPairConnManager", "session open success, no need ready bluetooth connection");
                ((BluetoothChannel) controlChannel).close();
            } else {
                // Stopping and clearing the old server first keeps at most one ready server per
                // manager.
                ParcelReceiver connectorServer = handoffPairConnManager.readyConnectorServer;
                if (connectorServer != null) {
                    connectorServer.stop();
                    handoffPairConnManager.readyConnectorServer = null;
                }
                HandoffChannel handoffChannel = new HandoffChannel(controlChannel);
                ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel, MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
                HandoffConnectorServer connectServer = new HandoffConnectorServer(OneHopApplication.themeContext, modelChannel);
                handoffPairConnManager.readyConnectorServer = connectServer;
                // The receive callback is set before transfer and before server start, so it is in
                // place when data first flows.
                connectServer.dataReceiveCallback = new PairConnCallback(handoffPairConnManager);
                if (controlChannel instanceof BluetoothChannel) {
                    ((BluetoothChannel) controlChannel).startTransfer();
                }
                handoffPairConnManager.readyConnectorServer.start();
            }
        }
    }
}
