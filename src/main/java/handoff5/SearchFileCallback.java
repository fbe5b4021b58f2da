/*
 * Routes one channel's service events: onFinish posts MSG_BUSINESS_FINISH to the PcLogic handler
 * with the channel id and 17, and onPacket sends each TLV item through the connection manager in a
 * start frame.
 */
package handoff5;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff11.HicomApi;

public final class SearchFileCallback implements ServiceCallback {

    @Override
    public void onFinish() {
        mLogic.handler.sendMessage(mLogic.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH,
                mChannelId, 17));
    }

    @Override
    public void onPacket(TlvItem data) {
        mLogic.connectionManager.sendModelMessage(mChannelId, HicomApi.getStartFrame(), data);
    }

    public SearchFileCallback(PcLogic logic, int channelId) {
        this.mLogic = logic;
        this.mChannelId = channelId;
    }

    public final PcLogic mLogic;
    public final int mChannelId;
}
