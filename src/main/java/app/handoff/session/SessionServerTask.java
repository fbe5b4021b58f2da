/*
 * Runs one of two maintenance jobs on a SessionChannelServerManager. Kind 0 closes and drops every
 * channel, removes the session server, and clears the manager's handler. Any other kind recreates
 * the server and reports a failure code when the status is not 0 afterwards.
 */
package app.handoff.session;

import app.handoff.dfx.HandoffBdReport;

import com.huawei.hwddmp.sessionservice.SessionService;

import handoff8.MessageHandler;

import util.LogUtils;

public final class SessionServerTask implements Runnable {
    public final int kind;
    public final SessionChannelServerManager server;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // drop all channels and tear down the session server
                LogUtils.logInfo("handoff-SessionChannelServerManager", "deInit");
                this.server.sessions.forEach((deviceId, channel) -> channel.close());
                this.server.sessions.clear();
                SessionService.removeSessionServer("com.huawei.pcassistant",
                        "com.huawei.pcassistant.pc-connect-channel");
                // Resetting to -1 lets the next createServer really create a server.
                this.server.serverStatus = -1;
                synchronized (this.server.lock) {
                    // With the handler cleared under the manager's lock, later posts run inline.
                    this.server.handler = null;
                }
                break;
            default:
                this.server.createServer("restartSessionServer");
                // The status is checked after the call, so an already running server (0) skips
                // creation and reports nothing.
                if (this.server.serverStatus != 0) {
                    LogUtils.logInfo("handoff-SessionChannelServerManager",
                            "restartSessionServer, create session server error, stop waiting channel open!");
                    HandoffBdReport.reportSyraTecChannelFail(-134);
                }
                break;
        }
    }

    public SessionServerTask(SessionChannelServerManager sessionChannelServerManager, int kind) {
        this.kind = kind;
        this.server = sessionChannelServerManager;
    }
}
