/*
 * Forwards the security adapter's callbacks for one channel back to PcLogic. The four result
 * callbacks all pass their error code and session key to PcLogic.sendSecurityResult with the same
 * constant 14 and the adapter given at construction, so PcLogic receives identical arguments
 * whichever of them fired. Outgoing handshake data skips PcLogic's handler and goes straight to
 * the connection manager on the same channel.
 */
package handoff5;

import app.tlv.TlvItem;
import handoff.security.SecurityManagerAdapter;
import handoff11.HicomApi;

public final class DataChannelCallback implements SecurityManagerAdapter.HiChainCallback {
    public final int channelId;
    public final PcLogic owner;
    public final SecurityManagerAdapter securityAdapter;

    public DataChannelCallback(PcLogic pcLogic, int channelId, SecurityManagerAdapter securityManagerAdapter) {
        this.owner = pcLogic;
        this.channelId = channelId;
        this.securityAdapter = securityManagerAdapter;
    }

    @Override
    public final void onAuthResult(int errorCode, byte[] sessionKey) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, errorCode, sessionKey, 14, this.securityAdapter);
    }

    @Override
    public final void onDataTransmit(TlvItem tlvItem) {
        // Handshake TLVs are framed with HicomApi's connect frame and sent on the channel this
        // callback was built for.
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getConnectFrame(), tlvItem);
    }

    @Override
    public final void onOldStsResult(int errorCode, byte[] sessionKey) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, errorCode, sessionKey, 14, this.securityAdapter);
    }

    @Override
    public final void onPairResult(int errorCode, byte[] sessionKey) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, errorCode, sessionKey, 14, this.securityAdapter);
    }

    @Override
    public final void onSessionKeyResult(int errorCode, byte[] sessionKey) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, errorCode, sessionKey, 14, this.securityAdapter);
    }
}
