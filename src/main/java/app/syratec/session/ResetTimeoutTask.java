/*
 * Timer task scheduled whenever bytes arrive, replacing the previous timeout. If 15 seconds pass
 * with no more bytes, it closes and removes the stream for that peer.
 */
package app.syratec.session;

import com.huawei.hwddmp.sessionservice.Session;

import java.util.TimerTask;

public final class ResetTimeoutTask extends TimerTask {

    public final Session session;
    public final SessionServer owner;

    public ResetTimeoutTask(SessionServer owner, Session ddmgSession) {
        this.owner = owner;
        this.session = ddmgSession;
    }

    @Override
    public final void run() {
        SessionServer.handleSessionClosed(owner, session);
    }
}
