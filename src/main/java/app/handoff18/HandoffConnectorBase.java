/*
 * Holds one connector server per instance and manages its lifecycle. startConnector builds a
 * transport from the channel details, the shared message registry and the connect frame. It then
 * starts a fresh server whose received data goes through a dispatcher and reaches subclasses in
 * onReceive. stopConnector and sendMessage both read the connector field, so sending works only
 * between a start and the next stop or reset.
 */
package app.handoff18;

import android.content.Context;
import android.util.Log;

import handoff.callbacks.CallbackDispatcher;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import app.handoff12.HandoffConnMgr;

import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.common.OneHopApplication;

import handoff.auth.ParcelReceiver;

import handoff11.HicomApi;

import protocol.MessageRegistryBeta;

import app.tlv.TlvItem;


public abstract class HandoffConnectorBase {
    public HandoffConnectorServer connector;
    public Context context;
    public String sessionKey;

    public abstract void onReceive(TlvItem message);

    public HandoffConnectorBase(Context context, String sessionKey) {
        this.context = context;
        this.sessionKey = sessionKey;
    }

    public final void startConnector(HandoffChannel channelDetails) {
        // Stopping first means a repeated start never leaves an earlier server running alongside
        // the new one.
        stopConnector();
        MessageRegistryBeta registry = MessageRegistryBeta.INSTANCE;
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channelDetails, MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
        HandoffConnectorServer connector = new HandoffConnectorServer(OneHopApplication.themeContext, modelChannel);
        this.connector = connector;
        // Assigned before start(), so the receive callback is already in place when the server
        // begins running.
        connector.dataReceiveCallback = new CallbackDispatcher(this, 14);
        connector.start();
    }

    public final void stopConnector() {
        // Read into a local so the null check and stop use the same reference; clearing the field
        // afterwards makes later sends log an error instead of using a stopped server.
        ParcelReceiver connector = this.connector;
        if (connector != null) {
            connector.stop();
            this.connector = null;
        }
    }

    public final void sendMessage(TlvItem message) {
        HandoffConnectorServer connector = this.connector;
        if (connector != null) {
            connector.sendData(message);
        } else {
            Log.e("Handoff-PhonePadConnect", "mHandoffConnectorServer is null");
        }
    }

    public void reset() {
        stopConnector();
    }
}
