/*
 * Passes each model TLV message to a SecurityManagerAdapter, together with the device id fixed
 * when the forwarder was built.
 */
package handoff5;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff.security.SecurityManagerAdapter;

/**
 * TLV监听器，内部委托给Handler
 */
public final class CmdForwarder implements ConnectionManager.ModelMessageCallback {

    @Override
    public final void onModelMessage(TlvItem item) {
        item.getTag();
        // Uses the deviceId stored at construction, so one forwarder serves exactly one device.
        handler.processReceive(item, deviceId);
    }

    public final String deviceId;
    public final SecurityManagerAdapter handler;

    public CmdForwarder(SecurityManagerAdapter handler, String id) {
        this.handler = handler;
        this.deviceId = id;
    }
}
