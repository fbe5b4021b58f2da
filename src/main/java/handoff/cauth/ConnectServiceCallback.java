/*
 * Receives connection events from the CoAuth service and turns them into messages on the manager's
 * handler. On success it sets the connected flag and posts message 1. On disconnect it posts
 * message 3 only if the flag was set. Either failure variant clears the flag and posts message 2
 * with an error code.
 */
package handoff.cauth;

import android.util.Log;

import com.huawei.coauth.auth.CoAuth;

import logging.Logger;

import app.handoff2.TextHelper;
public final class ConnectServiceCallback implements CoAuth.IConnectServiceCallback {
    public final SinkCoAuthManager manager;

    public ConnectServiceCallback(SinkCoAuthManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnected() {
        Logger.info("Handoff-SinkCoAuthManager", "connect coauth service success");
        manager.serviceConnected = true;
        SinkCoAuthManager.sendMessage(manager, 1, null);
    }

    @Override
    public final void onDisconnect() {
        TextHelper.logDebugBuilderBoolean(
                TextHelper.startBuilder("coauth service disconnect, mHasCoAuthServiceConnected: "),
                manager.serviceConnected, "Handoff-SinkCoAuthManager");
        // A disconnect that arrives after a failed or never-finished connect does not post message
        // 3, so it starts no reconnect.
        if (manager.serviceConnected) {
            SinkCoAuthManager.sendMessage(manager, 3, null);
        }
    }

    @Override
    public final void onConnectFailed() {
        Log.e("Handoff-SinkCoAuthManager", "connect coauth service failed");
        manager.serviceConnected = false;
        // This variant posts -1 as the code. Because -1 is not 17, the failure consumer treats it
        // as a retryable failure.
        SinkCoAuthManager.sendMessage(manager, 2, -1);
    }

    @Override
    public final void onConnectFailed(int code) {
        String errorMessage = TextHelper.concatStringInt("onConnectFailed, retCode: ", code);
        Log.e("Handoff-SinkCoAuthManager", errorMessage);
        manager.serviceConnected = false;
        SinkCoAuthManager.sendMessage(manager, 2, code);
    }
}
