/*
 * Sends security-adapter callbacks for one channel back to PcLogic. Each result callback (auth,
 * old STS, pair, session key) passes its code and bytes unchanged to PcLogic.sendSecurityResult,
 * together with the channel id, the fixed value 14 and the adapter, so all four results share one
 * reporting path. Outgoing TLV data from the adapter goes out on the same channel through the
 * owner's connection manager.
 */
package handoff5;

import app.tlv.TlvItem;
import handoff.security.SecurityManagerAdapter;
import handoff11.HicomApi;

public final class DataChannelCallback implements SecurityManagerAdapter.HiChainCallback {
    public final int channelId;
    public final PcLogic owner;
    public final SecurityManagerAdapter securityAdapter;

    public DataChannelCallback(PcLogic pcLogic, int i, SecurityManagerAdapter securityManagerAdapter) {
        this.owner = pcLogic;
        this.channelId = i;
        this.securityAdapter = securityManagerAdapter;
    }

    @Override
    public final void onAuthResult(int i, byte[] bArr) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, i, bArr, 14, this.securityAdapter);
    }

    @Override
    public final void onDataTransmit(TlvItem tlvItem) {
        // Unlike the result callbacks, this does not go through PcLogic; it is framed with
        // HicomApi.getConnectFrame().
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.getConnectFrame(), tlvItem);
    }

    @Override
    public final void onOldStsResult(int i, byte[] bArr) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, i, bArr, 14, this.securityAdapter);
    }

    @Override
    public final void onPairResult(int i, byte[] bArr) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, i, bArr, 14, this.securityAdapter);
    }

    @Override
    public final void onSessionKeyResult(int i, byte[] bArr) {
        PcLogic.sendSecurityResult(this.owner, this.channelId, i, bArr, 14, this.securityAdapter);
    }
}
