/*
 * Answers data arriving on the ready connector server. An IntStringMessage carries an open-session
 * failure code, which goes through the manager's failure handling; any other item only triggers a
 * log check.
 */
package com.huawei.pcassistant.adapter.connection;

import app.handoff.message.IntStringMessage;
import app.tlv.TlvItem;
import handoff.GarnetorErrorCodes;

import java.util.Objects;

import util.LogUtils;

public final class PairConnCallback implements HandoffConnectorServer.DataReceiveCallback {

    public final HandoffPairConnManager pairConnManager;

    public PairConnCallback(HandoffPairConnManager manager) {
        this.pairConnManager = manager;
    }

    @Override
    public final void onDataReceived(TlvItem data) {
        HandoffPairConnManager manager = this.pairConnManager;
        Objects.requireNonNull(manager);
        LogUtils.logInfo("HandoffPairConnManager", "message.parcelableId = " + data.getTag());
        // The message code serves both as the reported error code and as the source of the state
        // machine fail stage.
        if (data instanceof IntStringMessage) {
            int code = ((IntStringMessage) data).code;
            manager.handleOpenSessionFailure(code, GarnetorErrorCodes.getOpenSessionFailCode(code));
        } else {
            LogUtils.checkModuleLoggable("HandoffPairConnManager");
        }
    }
}
