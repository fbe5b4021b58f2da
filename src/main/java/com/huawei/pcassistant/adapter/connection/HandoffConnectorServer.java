/*
 * Receives TLV messages through its ParcelReceiver base and passes each to the DataReceiveCallback
 * if one is set, logging and dropping it otherwise; sendData hands outgoing items to the shared
 * ThreadPoolUtil's postWrite on the inherited channel.
 */
package com.huawei.pcassistant.adapter.connection;

import android.content.Context;
import android.util.Log;

import handoff.auth.ParcelReceiver;
import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;
import handoff4.ThreadPoolUtil;


public final class HandoffConnectorServer extends ParcelReceiver {
    public HandoffConnectorServer.DataReceiveCallback dataReceiveCallback;

    @Override
    public final void onDataReceived(TlvItem message) {
        // Read once into a local so the null check and the call use the same callback.
        HandoffConnectorServer.DataReceiveCallback callback = this.dataReceiveCallback;
        if (callback != null) {
            callback.onDataReceived(message);
        } else {
            Log.e("HandoffConnectorServer", "mDateReceiveCallback is null");
        }
    }

    public void sendData(TlvItem msg) {
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(super.channel, msg);
    }

    public interface DataReceiveCallback {
        void onDataReceived(TlvItem data);
    }

    public HandoffConnectorServer(Context context, ModelChannel channel) {
        super(context, channel);
    }
}
