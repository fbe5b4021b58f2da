package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import app.handoff18.SinkConnector;
import app.tlv.TlvItem;

import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;

/**
 * Hands what the Garnetor connector server receives to the phone/pad sink connector. Items that
 * arrive while no connector exists are logged and dropped.
 */
public final class GarnetorConnectorListener implements HandoffConnectorServer.DataReceiveCallback {
    public final PhonePadSinkConnManager manager;

    public GarnetorConnectorListener(PhonePadSinkConnManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onDataReceived(TlvItem data) {
        SinkConnector connector = manager.sinkConnection;
        if (connector == null) {
            Log.e("Handoff-PhonePadSinkConnManager", "garnetor data received, but no sink connector");
            return;
        }
        connector.onReceive(data);
    }
}
