/*
 * Handles one share-screen session's traffic on a ModelChannel. start() registers the server as
 * the channel's receiver, and stop() detaches the channel and stops any drag client. Incoming
 * items are dispatched by tag. Tag 769 carries drag-server details that replace the drag client.
 * Tag 12802 asks for a bulk server socket, whose port and address are returned through the
 * manager's current server. The send methods write to whichever channel is set when they are
 * called.
 */
package handoff.sink.screen;

import android.text.TextUtils;

import app.handoff.channel.ModelChannel;
import app.metrics.DragCmdService;
import app.tlv.TlvItem;
import handoff.dragdrop.DragCmdCreateClient;
import handoff4.BulkChannelUtils;
import handoff4.ThreadPoolUtil;
import app.handoff16.TransferClient;
import app.handoff.message.ExtendedDetailedMessage;
import app.handoff.message.TypedIntStringMessage;
import protocol.ConnectionConfigPacket;
import protocol.RecordMessage;
import protocol.SummaryMessage;

import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;

import java.net.ServerSocket;

import util.LogUtils;

public final class ShareScreenServer
        implements ModelChannel.Receiver {
    static final String TAG = "HANDoff-SinkShareScreenServer";
    /**
     * At most one client is live, because each server-info notification stops the previous one
     * before replacing it.
     */
    public DragCmdService dragClient;
    public ModelChannel channel;

    public ShareScreenServer(ModelChannel channel) {
        this.channel = channel;
    }

    /**
     * Without a channel nothing is registered, and this server never receives data.
     */
    public synchronized void start() {
        LogUtils.logInfo(TAG, "start...");
        if (this.channel == null) return;
        this.channel.setReceiver(this);
    }

    /**
     * Safe to call repeatedly. Once the channel is nulled, sendQueryInfoMessage does nothing.
     */
    public synchronized void stop() {
        LogUtils.logInfo(TAG, "stop...");
        ModelChannel channel = this.channel;
        if (channel != null) {
            channel.detach();
            this.channel = null;
        }
        if (this.dragClient != null) {
            this.dragClient.stop();
            this.dragClient = null;
        }
    }

    @Override
    public void onDataReceived(TlvItem parcelable) {
        // Only two combinations are acted on: tag 769 with a SummaryMessage and tag 12802 with a
        // TypedIntStringMessage. For example, tag 769 with a different class is silently dropped.
        int tag = parcelable.getTag();
        LogUtils.logInfo(TAG, "HandoffSinkShareScreenServer get data. id: " + tag);
        if (tag != 769) {
            if (tag != 12802 || !(parcelable instanceof TypedIntStringMessage)) return;
            this.handleBulkConfigRequest((TypedIntStringMessage) parcelable);
        } else {
            if (!(parcelable instanceof SummaryMessage)) return;
            this.onRecvDragServerInfoNotification((SummaryMessage) parcelable);
        }
    }

    /**
     * Runs under this server's lock, so replacing the drag client cannot overlap with stop().
     */
    private void onRecvDragServerInfoNotification(SummaryMessage connectionInfo) {
        synchronized (this) {
            LogUtils.logInfo(TAG, "onRecvDragServerInfoNotification, get ip and port.");
            String id = connectionInfo.title;
            int contentLength = connectionInfo.rank;
            int connectionMode = connectionInfo.score;
            LogUtils.logInfo(TAG, "connection mode = " + connectionMode);
            if (this.dragClient != null) {
                this.dragClient.stop();
            }
            // Mode 1 builds a command client from author, summary and revision. Any other mode
            // builds a TransferClient from title and rank.
            if (connectionMode == 1) {
                this.dragClient = new DragCmdCreateClient(connectionInfo.author, connectionInfo.summary, ChannelType.valueOf(connectionInfo.revision));
            } else {
                this.dragClient = new TransferClient(id, contentLength);
            }
            this.dragClient.start(new FileMsgChannelCallback());
            LogUtils.logInfo(TAG, "onRecvDragServerInfoNotification end.");
        }
    }

    // Opens a bulk server socket on the local P2P address and reports its port back
    private void handleBulkConfigRequest(TypedIntStringMessage typedIntStringRequest) {
        ShareScreenManager shareScreenManager = ShareScreenManager.getInstance();
        ExtendedDetailedMessage response = new ExtendedDetailedMessage();
        // The reply repeats the request's int and text so the peer can match it to its request.
        response.code = typedIntStringRequest.extraInt;
        response.label = typedIntStringRequest.text;
        String localIp = HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp().orElse("");
        int port = 0;
        // With no P2P address, the reply carries flags 0, meaning no port, and no bulk socket is
        // opened.
        if (TextUtils.isEmpty(localIp)) {
            response.flags = 0;
            ShareScreenServer server = shareScreenManager.shareServer;
            if (server != null) server.sendResponseMessage(response);
        } else {
            // Closes any earlier bulk server and socket first, so only one bulk socket stays open.
            shareScreenManager.closeBulkServer();
            shareScreenManager.closeBulkSocket();
            // Done under the manager lock, the same lock closeBulkSocket takes, so assigning and
            // closing the socket cannot interleave.
            synchronized (shareScreenManager) {
                ServerSocket socket = BulkChannelUtils.buildChannelByServerSocket(localIp, new BulkServerCallback(shareScreenManager));
                shareScreenManager.bulkSocket = socket;
                if (socket != null) {
                    port = socket.getLocalPort();
                }
            }
            // The port goes into flags, and the address is added only with a real port. If socket
            // creation returns null, the peer gets flags 0 and no name.
            response.flags = port;
            if (port != 0) {
                response.name = localIp;
            }
            // The reply goes through the manager's current server, which may no longer be this
            // instance.
            ShareScreenServer server = shareScreenManager.shareServer;
            if (server != null) server.sendResponseMessage(response);
        }
    }


    /**
     * Queues the write on the shared thread pool with the channel that is set at call time, rather
     * than sending inline.
     */
    public synchronized void sendResponseMessage(TlvItem parcelable) {
        int tag = parcelable.getTag();
        LogUtils.logInfo(TAG, "sendResponseMessage : mParcelableId = " + tag);
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(this.channel, parcelable);
    }

    public synchronized void sendQueryInfoMessage() {
        ModelChannel channel = this.channel;
        if (channel != null) {
            ConnectionConfigPacket handoffQueryInfoRequest = new ConnectionConfigPacket();
            handoffQueryInfoRequest.flags = 1;
            // Sent directly on the channel, not through the write pool used by the other senders.
            channel.send(handoffQueryInfoRequest);
        }
    }

    public synchronized void sendStopMessage() {
        // The stop record has id -1, an empty name and a count of 0.
        RecordMessage shareScreenStop = new RecordMessage();
        shareScreenStop.id = -1;
        shareScreenStop.name = "";
        shareScreenStop.count = 0;
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(this.channel, shareScreenStop);
    }


}
