/*
 * Waits on the server socket for a single client and wraps the accepted socket in a Wi-Fi channel
 * whose disconnects reach the listener. It then passes the channel on, already paused.
 */
package handoff4;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import handoff10.WifiChannel;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import util.LogUtils;

public final class WifiBulkAcceptor implements Runnable {

    public final ServerSocket serverSocket;

    public final BulkChannelUtils.ChannelListener listener;

    public WifiBulkAcceptor(ServerSocket serverSocket,
            BulkChannelUtils.ChannelListener listener) {
        this.serverSocket = serverSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        LogUtils.logInfo("Handoff- BulkChannelUtils",
                "listenWifiBulkCmdSocket run...");
        // With no socket, this returns without any listener callback. BulkChannelUtils checks for
        // null before submitting this task.
        if (serverSocket == null) {
            Log.e("Handoff- BulkChannelUtils",
                    "listenWifiBulkCmdSocket mBulkChannelServerSocket is null, return!");
            return;
        }
        try {
            // Blocks until one client connects. This task accepts no further clients, and it does
            // not close the server socket.
            Socket socket = serverSocket.accept();
            WifiChannel channel = new WifiChannel(socket);
            channel.stateCallback = new DisconnectCallback(listener,
                    channel, 0);
            HandoffChannel bulkChannel = new HandoffChannel(channel);
            bulkChannel.setPaused(true);
            listener.onChannelReady(bulkChannel);
        } catch (IOException e) {
            Log.e("Handoff- BulkChannelUtils", "socket accept fail.");
            listener.onChannelFailed();
        }
    }
}
