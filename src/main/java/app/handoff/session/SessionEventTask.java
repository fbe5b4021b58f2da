/*
 * Runs one posted session event on the manager's listener: kind 0 handles a closed session, and
 * any other kind, such as the 1 that onSessionOpened posts, handles an opened one.
 */
package app.handoff.session;

import com.huawei.hwddmp.sessionservice.Session;

public final class SessionEventTask implements Runnable {
    public final int kind;
    public final SessionChannelServerManager.SessionListener listener;
    public final Session session;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.listener.handleSessionClose(this.session);
                break;
            default:
                this.listener.handleSessionOpened(this.session);
                break;
        }
    }

    public SessionEventTask(SessionChannelServerManager.SessionListener sessionListener, Session session, int i) {
        this.kind = i;
        this.listener = sessionListener;
        this.session = session;
    }
}
