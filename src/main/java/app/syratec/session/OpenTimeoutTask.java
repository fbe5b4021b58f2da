/*
 * Timer task that SessionServer schedules 15 seconds after a session opens. If it fires, the
 * stream stored for that session's peer is closed and removed.
 */
package app.syratec.session;

import com.huawei.hwddmp.sessionservice.Session;

import java.util.TimerTask;

public final class OpenTimeoutTask extends TimerTask {

    public final Session session;
    public final SessionServer owner;

    public OpenTimeoutTask(SessionServer owner, Session session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() {
        SessionServer.handleSessionClosed(owner, session);
    }
}
