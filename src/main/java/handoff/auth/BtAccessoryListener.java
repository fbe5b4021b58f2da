package handoff.auth;

import handoff.security.HiChainManager;

import protocol.Attachment;

/**
 * Holds the accessory and the pairing attachment; both are fixed at construction.
 */
public final class BtAccessoryListener implements HiChainManager.SessionInitCallback {
    public final HandoffBtAccessory accessory;

    public final Attachment pairingState;

    public BtAccessoryListener(HandoffBtAccessory acc, Attachment attachment) {
        this.accessory = acc;
        this.pairingState = attachment;
    }

}
