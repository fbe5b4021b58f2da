/*
 * Relays one channel's service events: onFinish, onConnect and onDisconnect post messages to the
 * PcLogic handler with the channel id as arg1 and 12 as arg2. onProgress and onPacket instead send
 * frames straight out through the connection manager. Both fields are fixed at construction, so
 * each channel needs its own instance.
 */
package handoff5;

import app.handoff.service.ServiceCallback;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.protocol.ChannelMessage;
import handoff11.HicomApi;

public final class BetaClubCallback implements ServiceCallback
{


    public BetaClubCallback(PcLogic logic, int channelId)
    {
        mLogic=logic;
        mChannelId=channelId;
    }
    public final PcLogic mLogic;
    public final int mChannelId;

    @Override
    public void onFinish() {
        // Posting to the handler moves the finish work onto the handler's thread; what 18 selects
        // is decided by that handler.
        mLogic.handler
                .sendMessage(mLogic.handler.obtainMessage(
                        18, mChannelId,
                        12));
    }

    @Override
    public void onProgress(int first, int second, int third) {
        ChannelMessage parcel = new ChannelMessage();
        parcel.connType = first;
        parcel.busiType = second;
        parcel.ctrlCode = third;
        // The three progress values are copied into a fresh ChannelMessage and sent as an
        // acknowledgement frame, with nothing queued on the handler.
        mLogic.connectionManager.sendModelMessage(mChannelId, HicomApi.getAckFrame(), parcel);
    }

    @Override
    public void onConnect() {
        mLogic.handler
                .sendMessage(mLogic.handler.obtainMessage(PcLogic.MSG_BUSINESS_CONNECT,
                        mChannelId, 12));
    }

    @Override
    public void onDisconnect() {
        mLogic.handler.sendMessage(mLogic.handler.obtainMessage(
                21, mChannelId,
                12));
    }

    @Override
    public void onPacket(TlvItem data) {
        app.handoff2.TextHelper.logDebugBuilderInt(
                TextHelper.startBuilder("BetaClubBusiness onSendCmdToRemote, channelId "),
                mChannelId, "handoff-PcLogic");
        mLogic.connectionManager.sendModelMessage(mChannelId, HicomApi.getSendFrame(), data);
    }
}
