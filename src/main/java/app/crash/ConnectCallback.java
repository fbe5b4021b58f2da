/*
 * Receives CoAuth service connection events and turns them into CoAuthManager handler messages,
 * setting serviceConnected on connect. A disconnect is forwarded only while the manager still
 * counts the service as connected.
 */
package app.crash;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.coauth.auth.CoAuth;

import util.LogUtils;

/**
 * 连接COAUTH SERVICE的回调
 */
public final class ConnectCallback implements CoAuth.IConnectServiceCallback {
    public final CoAuthManager manager;

    public ConnectCallback(CoAuthManager manager) {
        this.manager = manager;
    }

    public void onConnected() {
        LogUtils.logInfo("Handoff-SourceCoAuthManager", "connect coauth service success");
        manager.serviceConnected = true;
        // With co-auth on the sink and no retry scheduled, the connected message waits
        // START_COAUTH_TIME, 1000 ms; otherwise it is posted at once.
        if (manager.sinkSupportCoAuth && !manager.retryScheduled) {
            // start with a delay when the sink supports coauth
            Handler handler = manager.handler;
            if (handler != null) {
                // Built by hand because sendMessageToHandler has no delay option.
                Message message = handler.obtainMessage();
                message.what = CoAuthManager.HANDLER_MSG_COAUTH_CONNECTED;
                message.obj = null;
                manager.handler.sendMessageDelayed(message, CoAuthManager.START_COAUTH_TIME);
            } else {
                Log.e("Handoff-SourceCoAuthManager", "sendMessageToHandler: obtainMessage get null: msgId 1");
            }
        } else {
            manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_CONNECTED, null);
        }
    }

    public void onConnectFailed() {
        Log.e("Handoff-SourceCoAuthManager", "connect coauth service failed");
        // The failure code travels as the message object, 0 when the service gives none.
        manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_CONNECT_FAILED, 0);
    }

    public void onConnectFailed(int retCode) {
        Log.e("Handoff-SourceCoAuthManager", "onConnectFailed, retCode: " + retCode);
        manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_CONNECT_FAILED, retCode);
    }

    public void onDisconnect() {
        TextHelper.logDebugBuilderBoolean(
                TextHelper.startBuilder("coauth service disconnect, mHasCoAuthServiceConnected: "),
                manager.serviceConnected, "Handoff-SourceCoAuthManager");
        // Teardown clears serviceConnected before disconnecting, so a disconnect after teardown is
        // dropped here.
        if (manager.serviceConnected) {
            manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_DISCONNECTED, null);
        }
    }
}
