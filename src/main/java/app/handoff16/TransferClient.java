/*
 * Opens one TCP connection to a fixed host and port on a background thread and, once it is
 * connected, gives a TransferClientChannel to the listener passed to start, then runs that
 * channel's read loop on another thread. start releases any earlier connect thread before making a
 * new one, and stop also ends cast mode. releaseSocket and the check after connecting both take
 * the connect thread's lock and share its released flag, so a release during the connect closes
 * the new socket rather than announcing it.
 */
package app.handoff16;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.handoff11.AppLogger;
import app.metrics.DragCmdService;
import handoff.dragdrop.DragDropService;
import util.LogUtils;

public final class TransferClient extends DragCmdService {
    public String host;
    public int port;
    public ConnectThread connectThread;
    /**
     * Cleared by releaseSocket, so a released connection never reaches its listener.
     */
    public DragCmdService.ServiceListener callback;

    public TransferClient(String host, int port) { this.host = host; this.port = port; }

    @Override
    public final void start(DragCmdService.ServiceListener listener) {
        if (this.connectThread != null) {
            Log.e("HANDoff-TransferClient", "connect thread already exist.");
            this.connectThread.releaseSocket();
            this.connectThread = null;
        }
        this.callback = listener;

        this.connectThread = new ConnectThread(this.host, this.port);
        this.connectThread.start();
    }

    @Override
    public final void stop() {
        if (this.connectThread == null) {
            return;
        }

        // Cast mode is ended only when a connect thread exists; a second stop does nothing.
        DragDropService.Holder.instance.uninitCastMode();
        this.connectThread.releaseSocket();
        this.connectThread = null;
    }


    public final class ConnectThread extends Thread {
        public String host;
        public int port;
        public Socket socket = null;
        /**
         * Makes releaseSocket run once; run also checks it after connecting.
         */
        private boolean released = false;

        public ConnectThread(String host, int port) {
            super("ConnectChannelThread");
            this.host = host;
            this.port = port;
        }

        public final synchronized void releaseSocket() {
            if (this.released) {
                return;
            }
            this.released = true;
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                Log.e("HANDoff-TransferClient", "releaseSocket mSocket close fail IOException");
            } finally {
                this.socket = null;
                TransferClient.this.callback = null;
            }
        }

        @Override
        public final void run() {
            try {
                Socket socket = new Socket();
                // Stored before connecting so releaseSocket on another thread can close it and
                // abort a connect that is blocked.
                this.socket = socket;
                InetSocketAddress address = new InetSocketAddress(host, port);
                LogUtils.logDebug("HANDoff-TransferClient", "start connect.... ");
                socket.setTcpNoDelay(true);
                AppLogger.applySocketOptions(socket);
                // Waits at most 2000 ms; a timeout or refusal is an IOException handled below by
                // releasing the socket.
                socket.connect(address, 2000);
                LogUtils.logDebug("HANDoff-TransferClient", "wifi connect success.");
                DragCmdService.ServiceListener listener;
                synchronized (this) {
                    if (this.released) {
                        socket.close();
                        return;
                    }
                    listener = TransferClient.this.callback;
                }
                TransferClientChannel ch = new TransferClientChannel(socket);
                if (listener != null) {
                    listener.onChannelReady(ch);
                }
                (new Thread(ch.new ClientReadLoop())).start();
            } catch (IOException e) {
                Log.e("HANDoff-TransferClient", "connectSocket failed. error");
                this.releaseSocket();
            }
        }
    }
}
