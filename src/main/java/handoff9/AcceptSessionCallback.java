/*
 * Handles events on a session channel for one sink transfer manager. When a session opens it
 * starts a receive task only if the manager's transfer status is 2, and logs a warning for any
 * other status. When the session closes it asks the manager to check the transfer result.
 */
package handoff9;

import app.handoff2.TextHelper;
import android.util.Log;

import channel.Channel;
import channel.ChannelBase;
import util.LogUtils;

public class AcceptSessionCallback implements ChannelBase.ChannelCallback {
    public final HandoffSinkZenleNexTransferManager manager;

    public AcceptSessionCallback(HandoffSinkZenleNexTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onChannelOpened(Channel channel) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("onSessionChannelOpenSuccess, " + "mSinkCurrentTransferStatus = "), manager.transferStatus, "HandoffSinkZenleNexTransferManager");
        int i = manager.transferStatus;
        // Status 1 is the send state according to the log text, so an accepted incoming session is
        // refused here.
        if (i == 1) {
            Log.w("HandoffSinkZenleNexTransferManager", "CURRENT_TRANSFER_STATUS_SEND should not create session accept.");
        } else if (i != 2) {
            Log.w("HandoffSinkZenleNexTransferManager", "executeTransportTask - transferType error, execute task failed.");
        } else {
            // This queues the receive task on the manager's transfer handler. The task gets the
            // manager's receiveLength as read when the channel opened.
            manager.transferHandler.post(manager.new ReceiveTransportTask(channel, manager.receiveLength));
        }
    }

    @Override
    public void onClosed() {
        LogUtils.logInfo("HandoffSinkZenleNexTransferManager", "onSessionClosed");
        manager.checkTransferResult();
    }
}
