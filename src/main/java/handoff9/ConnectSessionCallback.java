/*
 * Reacts to a session channel opened from the sink side. When the transfer manager is in send
 * state, it queues a send task for that channel on the manager's handler. On close it asks the
 * manager to check the transfer result, mirroring AcceptSessionCallback with the roles reversed.
 */
package handoff9;

import app.handoff2.TextHelper;
import android.util.Log;

import channel.Channel;
import channel.ChannelBase;
import util.LogUtils;

public class ConnectSessionCallback implements ChannelBase.ChannelCallback {
    public final HandoffSinkZenleNexTransferManager channel;

    public ConnectSessionCallback(HandoffSinkZenleNexTransferManager channel) {
        this.channel = channel;
    }

    @Override
    public void onChannelOpened(Channel channel) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("onSessionChannelOpenSuccess, " + "mSinkCurrentTransferStatus = "), this.channel.transferStatus, "HandoffSinkZenleNexTransferManager");
        HandoffSinkZenleNexTransferManager handoffSinkZenleNexTransferManager = this.channel;
        int i = handoffSinkZenleNexTransferManager.transferStatus;
        // Only status 1 posts work, so sending runs on the handler's thread. Status 2, which the
        // log names the receiver status, and any other value are only logged.
        if (i == 1) {
            handoffSinkZenleNexTransferManager.transferHandler.post(handoffSinkZenleNexTransferManager.new SendTransportTask(channel));
        } else if (i != 2) {
            Log.w("HandoffSinkZenleNexTransferManager", "transferType error, execute task failed.");
        } else {
            Log.w("HandoffSinkZenleNexTransferManager", "CURRENT_TRANSFER_STATUS_RECEIVER should not create session connect.");
        }
    }

    @Override
    public void onClosed() {
        LogUtils.logInfo("HandoffSinkZenleNexTransferManager", "onSessionClosed");
        channel.checkTransferResult();
    }
}
