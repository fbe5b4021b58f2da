/*
 * Listens on a TCP server socket and wraps each incoming connection in a UsbChannel that is handed
 * to a registered MessageListener. The socket is bound either to a fixed host and port or, through
 * bindServer, to a port the system picks. startAccept then runs the accept loop on its own thread.
 * The running, serverSocket, mode and observer fields are shared between the caller and that
 * thread, and stop ends the loop by clearing running and closing the server socket.
 */
package handoff10;

import android.util.Log;

import app.ble.MessageListener;
import app.handoff2.TextHelper;
import util.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class UsbAccepter {

    private static final String TAG = "Handoff-UsbAccepter";
    /**
     * Set true by the accept thread when it starts and cleared by stop; the loop checks it once
     * per accepted connection.
     */
    public boolean running;
    /**
     * Starts at 1 only in the host-and-port constructor. The loop sets it to 0 after each accept,
     * so the first channel gets id 1 and later ones 0; with the host-only constructor every
     * channel gets 0.
     */
    public int nextChannelId;
    public ServerSocket serverSocket;
    public AcceptThread acceptThread;
    public MessageListener observer;
    public String host;
    public int port;
    /** Business type given to the next accepted channel: 1 command, 2 data (set by the owner). */
    public volatile int mode = 1;

    /**
     * Create a UsbChannel accepter with specified parameters, run in server mode.
     *
     * @param host used for bind
     * @param port used for bind
     */
    public UsbAccepter(String host, int port) {
        nextChannelId = 1;
        this.host = host;
        this.port = port;
        try {
            // Backlog of 10 pending connections on the resolved host address; if this fails,
            // serverSocket stays null and the accept thread returns at once.
            serverSocket = new ServerSocket(this.port, 10, InetAddress.getByName(this.host));
        } catch (IOException e) {
            Log.e(TAG, "mServerSocket exception");
        }
    }

    public void bindServer() {
        try {
            if (null != serverSocket) {
                Log.e(TAG, "bindServer mServerSocket is already exist, to rebind...");
                if (!serverSocket.isClosed()) {
                    // Closing first releases the previous socket before a new one is created.
                    serverSocket.close();
                }
                serverSocket = null;
            }
            serverSocket = new ServerSocket();
            // Port 0 lets the system choose a free port, which is read back into port so the owner
            // can learn it.
            serverSocket.bind(new InetSocketAddress(this.host, 0));
            this.port = serverSocket.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, TextHelper.appendExceptionMessage(e,
                TextHelper.startBuilder("mServerSocket.bind exception. ")));
        }
    }

    public void setObserver(MessageListener observer) {
        // A null observer is ignored and any earlier observer is kept.
        if (observer == null) {
            LogUtils.logInfo(TAG, "registerReceiverObserver failed,observer is null");
            return;
        }
        this.observer = observer;
        LogUtils.checkModuleLoggable(TAG);
    }

    public void startAccept() {
        LogUtils.checkModuleLoggable(TAG);
        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    public void stop() {
        LogUtils.checkModuleLoggable(TAG);
        // Does nothing unless startAccept has created the thread.
        if (acceptThread != null) {
            try {
                running = false;
                if (serverSocket != null) {
                    // Closing the socket makes a blocked accept throw, which ends the loop through
                    // its catch; clearing running alone would not wake it.
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, TextHelper.appendExceptionMessage(e,
                    TextHelper.startBuilder("close connect socket failed")));
            }
        }
    }

    /**
     * Binds to an ephemeral port on the given host.
     *
     * @param host used for bind
     */
    public UsbAccepter(String host) {
        this.host = host;
        bindServer();
    }

    public final class AcceptThread extends Thread {
        @Override
        public void run() {
            running = true;
            if (serverSocket == null) {
                Log.e(TAG, "mServerSocket is null");
                return;
            }
            while (running) {
                Socket client;
                try {
                    LogUtils.logInfo(TAG, "mServerSocket.accept start");
                    // Blocks until a client connects. The new UsbChannel goes to the observer.
                    // With no observer set, the client socket is closed here.
                    client = serverSocket.accept();
                    UsbChannel channel = new UsbChannel(client);
                    channel.channelId = nextChannelId;
                    // mode is read at accept time, so a change affects only connections accepted
                    // afterwards.
                    channel.busiType = mode;
                    nextChannelId = 0;
                    LogUtils.logInfo(TAG, "mServerSocket accept success");
                    if (observer != null) {
                        observer.onMessage(channel);
                    } else {
                        try {
                            client.close();
                        } catch (IOException closeEx) {
                            Log.e(TAG, "close client socket failed");
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, TextHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("Accept exception ")));
                    // Any accept failure, including the one stop causes, ends this thread;
                    // accepting again needs a new AcceptThread.
                    break;
                }
            }
        }
    }
}
