/*
 * Carries cast frames over a TCP server socket. openServer starts SocketReaderThread, which
 * accepts clients one after another. Each new client closes the previous socket, gets fresh data
 * streams through initClientSocket, and has readLoop run on the shared transfer pool, where
 * length-prefixed frames are read and handed to dispatchMessage. sendFrame writes built frames
 * under writeLock while running is set. close ends the accept loop by closing the server socket
 * and waits for the reader thread, while closeStreams separately shuts the client streams, the
 * socket and the pool.
 */
package handoff.cast;

import android.util.Log;

import app.animation.BaseKeyframeList;
import app.device.TransferThreadPoolManager;
import app.handoff2.TextHelper;
import util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public final class SocketCastChannel extends BaseKeyframeList {
    private static final String TAG = "Handoff-CastSocketChannel";

    /**
     * Volatile because it is written on the accept and closing threads and read by sendFrame and
     * isConnected callers on other threads.
     */
    public volatile boolean running = false;

    /**
     * Replaced for each accepted client; readLoop compares against this field to notice that it
     * has been superseded.
     */
    public DataInputStream input;

    public DataOutputStream output;

    public ServerSocket serverSocket;

    public Socket clientSocket;

    public SocketReaderThread readerThread;

    /**
     * Guards output so frames from concurrent sendFrame calls are written whole, not interleaved,
     * and closeStreams cannot close the stream mid-write.
     */
    public final Object writeLock = new Object();

    /**
     * Held by closeStreams while it closes and clears input.
     */
    public final Object readLock = new Object();

    public SocketCastChannel(ServerSocket serverSocket) {
        super();
        this.serverSocket = serverSocket;
    }

    /**
     * Configures the socket and installs its streams on the given channel; on a null or
     * unconnected socket, or failed stream setup, it returns with running unchanged.
     */
    public static void initClientSocket(SocketCastChannel channel, Socket clientSocket) {
        LogUtils.logInfo(TAG, "initClientSocket");
        if (clientSocket == null) {
            Log.e(TAG, "PC cast client socket is null!");
            return;
        }
        if (!clientSocket.isConnected()) {
            Log.e(TAG, "PC cast socket is not connected!");
            return;
        }
        try {
            // A 3-second linger makes close wait up to that long for unsent data, and disabling
            // Nagle sends small frames at once; failure is logged and stream setup still proceeds.
            clientSocket.setSoLinger(true, 3);
            clientSocket.setTcpNoDelay(true);
        } catch (SocketException e) {
            Log.e(TAG,
                TextHelper.startBuilder("PC cast client socket exception, SocketException=").append(e.toString())
                    .toString());
        }
        try {
            channel.input = new DataInputStream(clientSocket.getInputStream());
            channel.output = new DataOutputStream(clientSocket.getOutputStream());
            // Set only after both streams are assigned.
            channel.running = true;
        } catch (IOException e) {
            Log.e(TAG,
                TextHelper.startBuilder("PC cast socket stream init IOException=").append(e.toString())
                    .toString());
        }
    }

    /**
     * SocketReaderThread Handler the network stream
     */
    public final class SocketReaderThread extends Thread {
        public static final int STATIC_ZERO = 0;
        public boolean stopRequested = false;

        public SocketReaderThread() {
            super("PcCastSocketChannelThread");
        }

        @Override
        public void run() {
            // A thread whose stopRequested is already true returns at once; the same flag is the
            // loop's keep-going condition.
            if (stopRequested) {
                LogUtils.logInfo(TAG, "PC cast socket thread is already running");
                return;
            }
            stopRequested = true;
            while (stopRequested) {
                try {
                    LogUtils.checkModuleLoggable(TAG);
                    if (serverSocket != null) {
                        // The old client is kept until a new one is accepted, so its connection
                        // stays usable while accept blocks.
                        Socket previousSocket = clientSocket;
                        clientSocket = serverSocket.accept();
                        if (previousSocket != null) {
                            try {
                                // Closing the old socket also makes an old readLoop still blocked
                                // on it fail with an IOException and return.
                                previousSocket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "PC cast socket channel: close previous client socket IOException=" + e.toString());
                            }
                        }
                        initClientSocket(SocketCastChannel.this, clientSocket);
                        // Each client gets its own readLoop task, and the accept loop goes
                        // straight back to waiting for the next client.
                        TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(SocketCastChannel.this::readLoop);
                    }
                } catch (IOException e) {
                    Log.e(TAG, TextHelper.startBuilder("PC cast socket IOException=").append(e.toString()).toString());
                    break;
                }
            }
            LogUtils.checkModuleLoggable(TAG);
            // Reached after any accept failure, so the server socket is closed and cleared even
            // when close was never called.
            stopAndCloseServer();
        }

        /**
         * Called from close on another thread and again at the end of run; the second call finds
         * serverSocket null and only clears the flag.
         */
        public void stopAndCloseServer() {
            stopRequested = false;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, TextHelper.startBuilder("PC cast server socket close IOException=").append(e.toString()).toString());
            }
            serverSocket = null;
        }
    }

    public void openServer() {
        LogUtils.logInfo(TAG, "Open PC cast socket channel");
        readerThread = new SocketReaderThread();
        readerThread.start();
    }

    public void closeStreams() {
        // Cleared first so sendFrame stops writing before the streams are closed.
        running = false;
        synchronized (readLock) {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "PC cast socket channel: close input stream IOException=" + e.toString());
            }
            input = null;
        }
        synchronized (writeLock) {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "PC cast socket channel: close output stream IOException=" + e.toString());
            }
            output = null;
        }
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "PC cast socket channel: close client socket IOException=" + e.toString());
        } finally {
            // Runs even when closing the socket fails, so the shared pool is shut down on every
            // call.
            TransferThreadPoolManager.SingletonHolder.INSTANCE.shutdown();
            clientSocket = null;
        }
    }

    public void readLoop() {
        // Loops until closeStreams clears input or a new client replaces it, a read fails, or a
        // length check fails.
        DataInputStream in = input;
        // Compared by reference: once closeStreams nulls input or a new client installs new
        // streams, this loop exits after its current frame.
        while (in != null && in == input) {
            try {
                // Read Header
                int packageLength = in.readInt();
                // The byte and int after the length keep the stream aligned, but their values are
                // not used.
                in.readByte();
                in.readInt();
                short type = in.readShort();
                LogUtils.checkModuleLoggable(TAG);
                // For example, packageLength 107 gives 100 content bytes; a content length above
                // 1049600 ends the loop without reading further.
                int contentLength = packageLength - 7;
                // The frame header is 7 bytes, so packageLength is at least 7
                if (contentLength > 1049600 || packageLength < 7) {
                    Log.e(TAG, "readFromInputStream: data length is not correct: " + contentLength
                        + " totalLen: " + packageLength);
                    return;
                }
                // Read Content
                byte[] content = new byte[contentLength];
                int offset = 0;
                // read may return fewer bytes than asked, so this advances offset until the
                // content is full; end of stream mid-frame returns without dispatching the partial
                // frame.
                while (contentLength > 0) {
                    int bytesRead = in.read(content, offset, contentLength);
                    if (bytesRead == -1) {
                        return;
                    }
                    offset += bytesRead;
                    contentLength -= bytesRead;
                }
                LogUtils.checkModuleLoggable(TAG);
                // Dispatch runs on this pool thread, so a slow handler delays reading the next
                // frame.
                dispatchMessage(type, content);
            } catch (IOException e) {
                Log.e(TAG, TextHelper.appendExceptionMessage(e,
                    TextHelper.startBuilder("readFromInputStream: pc cast socket channel read input stream IOException: ")));
                return;
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Reflects only the flag, not whether the peer is still reachable.
        return running;
    }

    @Override
    public void sendFrame(short type, byte[] msgData) {
        // Fast check outside the lock; output is checked again under writeLock because
        // closeStreams may null it in between.
        if (!running) {
            Log.e(TAG, "socket is closed!");
            return;
        }
        synchronized (writeLock) {
            if (output == null) {
                Log.e(TAG, "mOutputStream is null!");
                return;
            }
            try {
                LogUtils.logInfo(TAG, "write to PC through socket...");
                byte[] sendData = buildFrame(type, msgData);
                output.write(sendData);
                output.flush();
            } catch (IOException e) {
                // Write failures are only logged; running stays true and the caller is not told.
                Log.e(TAG, "PC cast socket channel IOException");
            }
        }
    }

    @Override
    public void close() {
        LogUtils.logInfo(TAG, "Close PC cast socket channel");
        // Stops accepting and waits for the reader thread to finish; client streams and socket are
        // left to closeStreams.
        if (readerThread != null) {
            readerThread.stopAndCloseServer();
            try {
                // Interruption while waiting is logged, and the reference is dropped anyway.
                readerThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "PcCastSocketChannelThread InterruptedException");
            }
            readerThread = null;
        }
    }

    /**
     * Keyframe operation of the shared base class; a cast channel holds no keyframes.
     */
    @Override
    public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation createAnimation() {
        throw new UnsupportedOperationException("cast channel has no animation");
    }
}
