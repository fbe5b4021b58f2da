/*
 * Model-message callback that discards every message it receives, for registrations needing no
 * handling.
 */
package handoff5;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;

public final class NoOpParcelReceiver implements ConnectionManager.ModelMessageCallback {
    @Override
    public final void onModelMessage(TlvItem message) {
        // This callback intentionally does nothing.
    }
}
