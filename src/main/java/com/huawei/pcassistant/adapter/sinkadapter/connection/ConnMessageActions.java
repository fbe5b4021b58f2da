package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff.message.StringMessage;
import app.onehop.AppLifeManager;
import handoff.pin.HandoffConnServer;
import util.LogUtils;

import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;

import java.util.function.Consumer;

/**
 * Connection-handler actions for messages 30, 32, 37 and 38; kind selects the message.
 */
public final class ConnMessageActions implements Consumer<Message> {
    private static final String TAG = "handoff Sink BtConnMgr";

    /**
     * Message 30: BLE advertising has started with the random bytes in obj.
     */
    public static final ConnMessageActions FIRST_RANGE_ACTION = new ConnMessageActions(0);

    /**
     * Message 32: connect failure with the fail type in arg1, the error code in arg2 and the
     * reason string in obj.
     */
    public static final ConnMessageActions SECOND_RANGE_ACTION = new ConnMessageActions(1);

    /**
     * Message 37: a string from the SDK client to forward to the PC.
     */
    public static final ConnMessageActions THIRD_RANGE_ACTION = new ConnMessageActions(2);

    /**
     * Message 38: the business session did not open within 3 s of the distributed-file session.
     */
    public static final ConnMessageActions LAST_ACTION = new ConnMessageActions(3);

    public final int kind;

    public ConnMessageActions(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Message msg) {
        HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
        switch (kind) {
            case 0: {
                byte[] random = msg.obj instanceof byte[] ? (byte[]) msg.obj : new byte[0];
                TextHelper.logDebugStringInt("ble advertising started, random length: ", random.length, TAG);
                // The process is kept alive while the pad waits to be found.
                AppLifeManager.getInstance().refreshKeepAlive();
                return;
            }
            case 1: {
                String failReason = msg.obj instanceof String ? (String) msg.obj : "";
                Log.e(TAG, TextHelper.startBuilder("connect fail, type: ").append(msg.arg1)
                        .append(" code: ").append(msg.arg2).append(" reason: ").append(failReason).toString());
                DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE, msg.arg1, msg.arg2);
                BdReportUtil.reportResult(msg.arg1, msg.arg2);
                HandoffSinkConnManager.notifyConnectFail(manager, failReason);
                return;
            }
            case 2: {
                String data = msg.obj instanceof String ? (String) msg.obj : null;
                HandoffConnServer server = manager.negotiationConnServer;
                if (data == null || server == null) {
                    Log.e(TAG, "forward sdk message: no data or no negotiation server");
                    return;
                }
                LogUtils.logInfo(TAG, "forward sdk message to pc");
                StringMessage message = new StringMessage();
                message.text = data;
                server.sendParcelable(message);
                return;
            }
            default: {
                Log.e(TAG, "business session open timeout");
                HandoffSinkConnManager.ConnHandler handler = manager.connHandler;
                if (handler != null) {
                    HandoffSinkConnManager.ConnHandler.onFailMessage(handler, "businessSessionTimeout");
                }
                return;
            }
        }
    }
}
