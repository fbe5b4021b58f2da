/*
 * Wraps a PcLogic as a ConnectPcManager connection listener and declares no methods of its own.
 */
package handoff5;

import app.handoff.ConnectPcManager;

public final class HandoffLogicHolder implements ConnectPcManager.ConnectionListener
{

    public HandoffLogicHolder(PcLogic logic) {
        mLogic = logic;
    }

    public final PcLogic mLogic;
}
