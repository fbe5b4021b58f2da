/*
 * Runnable that performs one of two deferred actions on a connection manager, chosen by the kind
 * code: kind 0 closes the current command channel, and any other kind clears the pending pairing
 * address.
 */
package app.handoff12;

public final class HandoffDelayedTask implements Runnable {
    public final int kind;
    public final HandoffConnMgr owner;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                HandoffConnMgr handoffConnMgr = this.owner;
                handoffConnMgr.closeCurrentCmdChannel();
                return;
            default:
                HandoffConnMgr handoffConnMgr2 = this.owner;
                handoffConnMgr2.mPendingPairAddr = null;
                return;
        }
    }

    public HandoffDelayedTask(HandoffConnMgr handoffConnMgr, int kind) {
        this.kind = kind;
        this.owner = handoffConnMgr;
    }
}
