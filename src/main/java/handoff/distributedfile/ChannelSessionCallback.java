/*
 * Reacts to the PC-pad distributed file channel opening and closing by updating
 * DistributedFileManager and the connection managers. On open it records the channel's local IP
 * into the manager's udid and sets the P2P band flag. If the business channel is not yet open, it
 * also re-arms connection message 38 to fire in 3 seconds. On close it posts message 5 to the
 * manager's handler, which takes the device offline on the handler's own thread.
 */
package handoff.distributedfile;

import android.os.Handler;

import channel.Channel;
import channel.ChannelBase;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;

import java.util.Objects;

import util.LogUtils;

public final class ChannelSessionCallback implements ChannelBase.ChannelCallback {
    public final DistributedFileManager manager;

    public ChannelSessionCallback(DistributedFileManager distributedFileManager) {
        this.manager = distributedFileManager;
    }

    @Override // channel.ChannelBase.ChannelCallback
    public final void onChannelOpened(Channel channel) {
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "on pc pad distributed file manager session opened");
        this.manager.udid = channel.getLocalIp().orElse(null);
        // A band value of 1 sets is24G; any other value clears it.
        HandoffSinkP2pConnManager.getInstance().is24G = channel.getP2pBand() == 1;
        PcPadConnManager instance = PcPadConnManager.getInstance();
        Objects.requireNonNull(instance);
        if (!HandoffSinkConnManager.getInstance().businessChannelOpen) {
            Handler connHandler = HandoffSinkConnManager.getConnHandler();
            if (connHandler != null) {
                // Removing first leaves a single pending copy, so repeated opens restart the 3000
                // ms delay instead of queueing several messages.
                connHandler.removeMessages(38);
                connHandler.sendEmptyMessageDelayed(38, 3000L);
            }
        }
    }

    @Override // channel.ChannelBase.ChannelCallback
    public final void onClosed() {
        LogUtils.logInfo("handoff-hmdfs-DistributedFileManager", "on pc pad distributed file manager session closed");
        Handler handler = this.manager.messageHandler;
        handler.sendMessage(handler.obtainMessage(5));
    }
}
