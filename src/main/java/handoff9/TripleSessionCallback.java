/*
 * Handles the session to a second peer in the triple device setup, acting on the shared
 * HandoffSinkZenleNexManager. On open it records the session and, given a non-empty device id,
 * builds a transfer manager for that device. It then tells the clipboard manager the device is
 * connected and routes received data to the manager. The ready and closed callbacks both release
 * the triple channel, while the status callback only logs.
 */
package handoff9;

import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import channel.Channel;
import channel.ChannelBase;
import util.LogUtils;

public class TripleSessionCallback implements ChannelBase.ChannelCallback {
    public final String deviceId;
    public final HandoffSinkZenleNexManager manager;

    public TripleSessionCallback(HandoffSinkZenleNexManager manager, String deviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
    }

    @Override
    public void onChannelOpened(Channel channel) {
        LogUtils.logInfo("HandoffSinkZenleNexManager", "triple device scenario, phone-pad connect success");
        HandoffSinkZenleNexManager handoffSinkZenleNexManager = manager;
        // The session is stored before the device id check, so it can still be closed later even
        // when no transfer manager is created.
        handoffSinkZenleNexManager.tripleSession = channel;
        HandoffChannel handoffChannel = new HandoffChannel(channel);
        if (TextUtils.isEmpty(deviceId)) {
            Log.e("HandoffSinkZenleNexManager", "onTripleConnection transChannel or deviceId is null");
            return;
        }
        // Built with type 0 rather than the paired device type used for the primary channel.
        handoffSinkZenleNexManager.tripleChannel = new HandoffSinkZenleNexTransferManager(
                0, deviceId);
        handoffSinkZenleNexManager.clipboardManager.notifyDeviceStatusChanged(true, deviceId);
        handoffSinkZenleNexManager.tripleChannel.setTransferChannel(handoffChannel);
        handoffSinkZenleNexManager.tripleChannel.dataReceiver = handoffSinkZenleNexManager;
    }

    @Override
    public void onStatus(int i) {
        LogUtils.logInfo("HandoffSinkZenleNexManager", "triple device scenario, phone-pad connect failed");
    }

    @Override
    public void onReady() {
        LogUtils.logInfo("HandoffSinkZenleNexManager", "triple device scenario, phone-pad session active closed");
        // onReady and onClosed do the same release, so whichever fires first frees the channel and
        // the other finds nothing to do.
        manager.disconnectTripleChannel();
    }

    @Override
    public void onClosed() {
        LogUtils.logInfo("HandoffSinkZenleNexManager", "triple device scenario, phone-pad session passive closed");
        manager.disconnectTripleChannel();
    }
}
