/*
 * Handles the lifecycle of one named session channel for a FileShareManager. When the channel
 * opens, it wraps the channel in a ModelChannel, starts a FileShareServer built from the manager's
 * context, listening flag and transfer session, and adds that server to the manager's client list.
 * When the channel closes, it stops the server and removes it from the list.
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

public final class CmdSessionListener implements ChannelBase.ChannelCallback {
    public final FileShareManager manager;
    public final String sessionName;
    public FileShareServer connection;

    @Override
    public final void onStatus(int status) {
        Log.e("Handoff-FileShareManager", TextHelper.startBuilder("CmdConnectSoft onSessionOpenFailed; sessionName:").append(this.sessionName).toString());
    }

    @Override
    public final void onChannelOpened(Channel channel) {
        Log.i("Handoff-FileShareManager", TextHelper.startBuilder("onSessionChannelOpenSuccess; sessionName:").append(this.sessionName).toString());
        byte[] statusFrame = HicomApi.getStatusFrame();
        MessageRegistry registry = MessageRegistry.INSTANCE;
        MessageRegistry registryAgain = MessageRegistry.INSTANCE;
        ModelChannel modelChannel = HandoffChannelAdapter.createModelChannel(channel, statusFrame);
        FileShareManager fileShareManager = this.manager;
        // Each opened channel replaces the stored connection, so onClosed acts only on the server
        // from the latest open.
        this.connection = new FileShareServer(fileShareManager.context, fileShareManager.listening, fileShareManager.transferSession);
        this.connection.start(modelChannel, null);
        // The client list is shared with the socket accept path, so each add and remove here locks
        // on the list itself.
        synchronized (this.manager.clients) {
            this.manager.clients.add(this.connection);
        }
    }

    @Override
    public final void onClosed() {
        Log.e("Handoff-FileShareManager", TextHelper.startBuilder("CmdConnectSoft onSessionPassiveClosed; sessionName:").append(this.sessionName).toString());
        // This needs onChannelOpened to have run first so that connection is set. The server is
        // stopped before it is removed from the client list.
        this.connection.stop(-1);
        synchronized (this.manager.clients) {
            this.manager.clients.remove(this.connection);
        }
    }

    public CmdSessionListener(FileShareManager fileShareManager, String sessionName) {
        this.manager = fileShareManager;
        this.sessionName = sessionName;
    }
}
