package handoff.auth;

import handoff.security.HiChainManager;

import app.tlv.TlvItem;

/**
 * Holds the accessory and the message it sends once the STS session is set up; both are fixed
 * at construction.
 */
public final class BtAccessoryListener implements HiChainManager.SessionInitCallback {
    public final HandoffBtAccessory accessory;

    public final TlvItem pendingMessage;

    public BtAccessoryListener(HandoffBtAccessory acc, TlvItem message) {
        this.accessory = acc;
        this.pendingMessage = message;
    }

}
