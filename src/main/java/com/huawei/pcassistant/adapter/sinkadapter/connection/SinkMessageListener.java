/*
 * Reacts to an IntStringMessage from the peer by treating its code as an open-session failure. It
 * notifies the garnetor manager, reports the failure and closes the connection. Other TLV messages
 * are only logged by tag.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import app.handoff.message.IntStringMessage;
import app.tlv.TlvItem;
import handoff.GarnetorErrorCodes;
import handoff.garnetor.GarnetorDeviceStateManager;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.dft.FailInfo;

/**
 * Handles the open-session failure reported back by the peer.
 */
public final class SinkMessageListener implements HandoffConnectorServer.DataReceiveCallback {
    public final PhonePadSinkConnManager connManager;

    public SinkMessageListener(PhonePadSinkConnManager connManager) {
        this.connManager = connManager;
    }

    @Override
    public void onDataReceived(TlvItem msg) {
        LogUtils.logInfo("Handoff-PhonePadSinkConnManager", "msg.parcelableId = " + msg.getTag());
        if (msg instanceof IntStringMessage) {
            final IntStringMessage message = (IntStringMessage) msg;
            final int errCode = message.code;
            // An existing session channel means the device is already connected, so the failure is
            // ignored and nothing is reported or closed.
            if (connManager.sessionChannel != null) {
                Log.w("Handoff-PhonePadSinkConnManager", "current device is connected, ignore");
                return;
            }
            // The garnetor listener gets the mapped retry code, while the fail report keeps the raw
            // errCode.
            int retryErrCode = GarnetorErrorCodes.getRetryErrorCode(errCode);
            GarnetorDeviceStateManager.getInstance().notifyConnectFailure(retryErrCode);
            connManager.sendFailMessage(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), errCode,
                connManager.reverseFailReason(errCode));
            // The connection is closed only after both failure notifications have been sent.
            connManager.closeConnection();
        } else {
            // Messages of any other type get no handling beyond the tag log above.
            LogUtils.checkModuleLoggable("Handoff-PhonePadSinkConnManager");
        }
    }
}
