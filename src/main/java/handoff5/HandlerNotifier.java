/*
 * Bridges connection-manager state callbacks onto the PcLogic handler: each postStatusMessage call
 * queues one MSG_STATE_CHANGED message there for the handler's looper to process.
 */
package handoff5;

import android.os.Handler;

import app.handoff12.HandoffConnMgr;

public final class HandlerNotifier implements HandoffConnMgr.StateListener {
    public final PcLogic pcLogic;

    public HandlerNotifier(PcLogic pcLogic) {
        this.pcLogic = pcLogic;
    }

    @Override
    public final void postStatusMessage() {
        Handler handler = this.pcLogic.handler;
        handler.sendMessage(handler.obtainMessage(PcLogic.MSG_STATE_CHANGED));
    }
}
