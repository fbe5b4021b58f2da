/*
 * Wraps a clipboard transfer manager as that manager's TransferCallback, keeping it in a public
 * field and adding no methods.
 */
package app.handoff.clip;

public final class ChannelCallbackAdapter implements HandoffClipChannelTransferManager.TransferCallback {
    public final HandoffClipChannelTransferManager channel;

    public ChannelCallbackAdapter(HandoffClipChannelTransferManager channel) {
        this.channel = channel;
    }
}
