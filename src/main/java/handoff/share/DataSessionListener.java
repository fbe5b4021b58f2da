/*
 * Handles the callbacks of one data session channel. When the channel opens, it wraps the channel
 * into a ModelChannel with the status frame and stores it as the manager's transferSession.
 * Command-session servers created after that point receive it. Open failures and close are only
 * logged, and transferSession is not cleared on close.
 */
package handoff.share;

import android.util.Log;

import app.onehop.handoff.HandoffChannelAdapter;
import channel.Channel;
import channel.ChannelBase;
import handoff11.HicomApi;
import app.handoff.channel.ModelChannel;
import protocol.MessageRegistry;
import app.handoff2.TextHelper;

public final class DataSessionListener implements ChannelBase.ChannelCallback {
    public final FileShareManager manager;
    public final String sessionName;

    @Override
    public final void onStatus(int status) {
        Log.e("Handoff-FileShareManager", TextHelper.startBuilder("DataConnectSoft onSessionOpenFailed; sessionName:").append(this.sessionName).toString());
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        Log.i("Handoff-FileShareManager", TextHelper.startBuilder("onSessionChannelOpenSuccess; sessionName:").append(this.sessionName).toString());
        byte[] statusFrame = HicomApi.getStatusFrame();
        MessageRegistry registry = MessageRegistry.INSTANCE;
        MessageRegistry registryAgain = MessageRegistry.INSTANCE;
        ModelChannel modelChannel = HandoffChannelAdapter.createModelChannel(channel, statusFrame);
        // This overwrites any earlier data session. Servers built before this call were
        // constructed with the previous value.
        this.manager.transferSession = modelChannel;
    }

    @Override
    public final void onClosed() {
        Log.e("Handoff-FileShareManager", TextHelper.startBuilder("DataConnectSoft onSessionPassiveClosed; sessionName:").append(this.sessionName).toString());
    }

    public DataSessionListener(FileShareManager fileShareManager, String sessionName) {
        this.manager = fileShareManager;
        this.sessionName = sessionName;
    }
}
