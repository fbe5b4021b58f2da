/*
 * Adapts the security layer's HiChain callbacks to one channel of PcLogic. Data the security layer
 * wants to send goes out on that channel as a connect frame. Each of the three result callbacks
 * passes its result code and identity bytes to PcLogic.sendSecurityResult, together with the fixed
 * value 15 and the listener given at construction.
 */
package handoff5;

import app.tlv.TlvItem;
import handoff.security.SecurityManagerAdapter;
import handoff11.HicomApi;

public final class HandoffDataSender implements SecurityManagerAdapter.HiChainCallback
{
    public HandoffDataSender(PcLogic logic, int channelId, SecurityManagerAdapter listener) {
        this.mLogic = logic;
        this.mChannelId = channelId;
        this.listener = listener;
    }

    public final PcLogic mLogic;
    public final int mChannelId;
    public final SecurityManagerAdapter listener;

    @Override
    public void onDataTransmit(TlvItem data) {
        mLogic.connectionManager.sendModelMessage(mChannelId, HicomApi.getConnectFrame(), data);
    }

    @Override
    public void onAuthResult(int result, byte[] identity) {
        PcLogic.sendSecurityResult(mLogic, mChannelId, result, identity, 15, listener);
    }

    @Override
    public void onOldStsResult(int result, byte[] identity) {
        PcLogic.sendSecurityResult(mLogic, mChannelId, result, identity, 15, listener);
    }

    @Override
    public void onOldPairResult(int result, byte[] identity) {
        PcLogic.sendSecurityResult(mLogic, mChannelId, result, identity, 15, listener);
    }
}
