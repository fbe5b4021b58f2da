/*
 * Runs one TCP connect attempt with a 2000 ms timeout on whatever thread executes it. The
 * connected socket is wrapped in a WifiChannel, then in a HandoffChannel, and passed to the
 * listener. Any IOException during setup or connect goes to onChannelFailed instead.
 */
package handoff4;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff11.AppLogger;
import handoff10.WifiChannel;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import util.LogUtils;

/**
 * Connects once to host:port. Success reports onChannelReady; failure logs, closes the socket and
 * reports onChannelFailed.
 */
public final class WifiBulkConnector implements Runnable {

    public final String host;

    public final int port;

    public final BulkChannelUtils.ChannelListener
            listener;

    public WifiBulkConnector(String host, int port,
            BulkChannelUtils.ChannelListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        LogUtils.logInfo("Handoff- BulkChannelUtils", "buildBulkChannel run...");
        // Declared outside the try so the catch can close a socket that was created but failed to
        // connect.
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(host, port);
            LogUtils.logInfo("Handoff- BulkChannelUtils", "start connect.... ");
            socket.setTcpNoDelay(true);
            AppLogger.applySocketOptions(socket);
            // Options are applied before connecting so they take effect on the new connection.
            socket.connect(address, 2000);
            LogUtils.logInfo("Handoff- BulkChannelUtils",
                    "wifi connect success.");
            WifiChannel channel = new WifiChannel(
                    socket);
            // The callback is attached before the channel is wrapped and handed out, so the
            // listener is wired in from the start.
            channel.stateCallback = new DisconnectCallback(listener,
                    channel, 1);
            HandoffChannel bulkChannel = new HandoffChannel(channel);
            // The channel is handed to the listener in the paused state.
            bulkChannel.setPaused(true);
            listener.onChannelReady(bulkChannel);
        } catch (IOException e) {
            Log.e("Handoff- BulkChannelUtils", "connectSocket failed. error");
            AppLogger.closeQuietly(socket);
            listener.onChannelFailed();
        }

    }
}
