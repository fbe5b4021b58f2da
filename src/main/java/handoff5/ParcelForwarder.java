/*
 * Model-message callback bound to one PcLogic and one session id; each received message goes to
 * PcLogic.handleSecondStageBusiness together with that session id.
 */
package handoff5;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;

public final class ParcelForwarder implements ConnectionManager.ModelMessageCallback {
    public final PcLogic pcLogic;
    public final int sessionId;

    public ParcelForwarder(PcLogic pcLogic, int sessionId) {
        this.pcLogic = pcLogic;
        this.sessionId = sessionId;
    }

    @Override
    public final void onModelMessage(TlvItem message) {
        PcLogic.handleSecondStageBusiness(this.pcLogic, this.sessionId, message);
    }
}
