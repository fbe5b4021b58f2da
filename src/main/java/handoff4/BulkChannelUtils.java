/*
 * Binds a server socket from a holder seeded with the PIN, then hands the socket to a background
 * acceptor that delivers at most one bulk channel to the listener. Callers get the bound socket
 * back. They get null only after the listener has already been told of the failure. Closing the
 * returned socket makes the pending accept throw, which reports failure.
 */
package handoff4;

import android.os.AsyncTask;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import handoff.sink.screen.BulkServerCallback;
import java.net.ServerSocket;
import util.LogUtils;

/**
 * Utils for creating a bulk channel.
 */
public final class BulkChannelUtils {

    /**
     * Binds a server socket and accepts one bulk channel in the background.
     * Either { onChannelFailed() } or onChannelReady() is called, only once.
     */
    public static ServerSocket buildChannelByServerSocket(
            String pinCode,
            final ChannelListener listener) {
        CharSecretHolder socketInfo = new CharSecretHolder();
        socketInfo.setSecret(pinCode);
        CollaborationUtils.bindServer(socketInfo, 20, "Handoff- BulkChannelUtils");
        // A null secret after bindServer is treated as a failed bind. The cast means the listener
        // must also be a BulkServerCallback, or the failure report itself throws.
        if(socketInfo.getSecret() == null){
            Log.e("Handoff- BulkChannelUtils",
                    "socketInfo is error");
            ((BulkServerCallback) listener).onChannelFailed();
            return null;
        }else {
            ServerSocket serverSocket = socketInfo.serverSocket;
            if(serverSocket == null){
                Log.e("Handoff- BulkChannelUtils",
                        "buildChannelByServerSocket serverSocket is null");
                ((BulkServerCallback) listener).onChannelFailed();
                return null;
            }
            LogUtils.logInfo("Handoff- BulkChannelUtils", "listenBulkCmdSocket...");
            // SERIAL_EXECUTOR runs queued tasks one at a time, so other tasks on it wait while
            // this accept blocks.
            AsyncTask.SERIAL_EXECUTOR.execute(
                    new WifiBulkAcceptor(
                            serverSocket,
                            listener));
            return serverSocket;
        }
    }

    public interface ChannelListener {

        void onChannelReady(HandoffChannel channel);

        void onChannelFailed();

        void onChannelDisconnected();
    }



}
