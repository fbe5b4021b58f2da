/*
 * Wraps a connected TCP socket as a ControlChannel: outgoing bytes go through read, and a reader
 * thread pushes incoming bytes to a DataSink. addSink stores the sink and starts that thread,
 * which sets ready, so writes are refused until the reader runs. The reader loop ends on end of
 * stream, a read error or close clearing ready; it then notifies the registered listener and
 * closes the channel. The lock guards running so the streams and socket are closed by the first
 * close call only.
 */
package handoff10;

import android.util.Log;

import app.handoff2.TextHelper;
import stream.ByteChannel;
import stream.ControlChannel;
import util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// Socket channel over WiFi; the thread reads incoming data and hands it to the data sink.
public final class WifiChannel extends Thread implements ControlChannel {
    /**
     * 1 MiB; the send buffer is raised to this size only when the current one is smaller.
     */
    private static final int sBufSize = 1048576; //1M
    private static final int sLinger = 3; // 单位s

    public final Object lock = new Object();

    /**
     * Set only when the constructor got a non-null socket; close checks and clears it so teardown
     * happens once.
     */
    public volatile boolean running = false; // 是否在运行

    /**
     * True while the reader thread loops; cleared by close and by the thread on exit, and required
     * by read before it writes.
     */
    public volatile boolean ready = false; // 是否已准备好

    public String logTag = "HandoffWifiCh_";

    public ByteChannel.DataSink dataCallback = null;
    public ControlChannel.Listener stateCallback = null;
    public InputStream inStream = null;
    public OutputStream outStream = null;
    public Socket socket = null;

    public WifiChannel(Socket socket) {
        logTag = logTag + Integer.toHexString(hashCode());
        LogUtils.logInfo(logTag, ":-new");
        if (socket == null) {
            Log.e(logTag, "HwWifiChannel: socket == null");
            // The channel keeps no socket or streams and running stays false, so read returns -1
            // and close does nothing.
            return;
        }
        synchronized (lock) {
            running = true;
        }
        this.socket = socket;
        if (!socket.isConnected()) {
            Log.e(logTag, "Wifi client socket is not connected.");
        }

        try {
            // With linger on, close blocks for up to sLinger seconds while unsent data is
            // transmitted; no-delay sends small writes without waiting to batch them.
            this.socket.setSoLinger(true, sLinger);
            this.socket.setTcpNoDelay(true);
            int oldBufSize = this.socket.getSendBufferSize();
            if (oldBufSize < sBufSize) {
                this.socket.setSendBufferSize(sBufSize);
            }

            this.inStream = this.socket.getInputStream();
            this.outStream = this.socket.getOutputStream();
        } catch (IllegalArgumentException ex) {
            Log.e(logTag, "socket setup failed. " + ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
            Log.e(logTag, "socket setup failed. " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(logTag, "socket setup failed. " + ex.getMessage());
        }
    }

    /**
     * 写一个流到输出流
     */
    @Override
    public int read(byte[] data) {
        LogUtils.checkModuleLoggable(logTag);
        // Sends data: writes it in full and flushes, returning 0 on success and -1 when the
        // channel is not ready, the socket is not connected or the write fails.
        if (ready && outStream != null && socket != null && socket.isConnected()) {
            try {
                outStream.write(data);
                outStream.flush();
                LogUtils.checkModuleLoggable(logTag);
            } catch (IOException ex) {
                TextHelper.logIoExceptionTag(ex, TextHelper.startBuilder("fail to write to wifi channel buffer."), logTag);
                return -1;
            } catch (IllegalArgumentException ex) {
                Log.e(logTag, TextHelper.startBuilder("write RuntimeException : ")
                    .append(ex.getMessage())
                    .toString());
                return -1;
            } catch (IndexOutOfBoundsException ex) {
                Log.e(logTag, TextHelper.startBuilder("write RuntimeException : ")
                    .append(ex.getMessage())
                    .toString());
                return -1;
            }
        } else {
            Log.e(logTag, "wifi socket is closed.");
            return -1;
        }
        return 0;
    }

    @Override
    public void close() {
        // ready is cleared outside the lock so the reader loop stops at its next check even when
        // an earlier close already ran.
        ready = false;
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
        }
        try {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            Log.e(logTag, "close() of connect socket failed. " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.e(logTag, "close() of connect socket failed. " + ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
            Log.e(logTag, "close() of connect socket failed. " + ex.getMessage());
        }
    }

    @Override
    public boolean addSink(ByteChannel.DataSink dataCB) {
        dataCallback = dataCB;
        start();
        return true;
    }

    @Override
    public boolean connect(ByteChannel ch) {
        return false;
    }

    @Override
    public void open() {
        // open clears any listener, so addListener must be called after it.
        stateCallback = null;
    }

    @Override
    public boolean addListener(ControlChannel.Listener notifyCB) {
        stateCallback = notifyCB;
        return true;
    }

    @Override
    public void setPaused(boolean enc) {
        // Only logs; the flag is not stored.
        Log.w(logTag, "HwWifiChannel setIsNeedEncrypt is running");
    }

    @Override
    public void removeSink(ByteChannel.DataSink dataCB) {
        // Closing first makes the reader's blocked read fail, so its loop ends.
        close();
        dataCallback = null;
    }

    @Override
    public void run() {
        ready = true;
        int maxLen = 1 << 20;
        // 1048576 + 1024 = 1049600 bytes; each read fills at most this many.
        byte[] buf = new byte[maxLen + 1024];
        while (ready) {
            if (inStream == null) {
                break;
            }
            int len = -1;
            try {
                // An exception leaves len at -1, so read failures take the same exit as end of
                // stream.
                len = inStream.read(buf);
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
                Log.e(logTag, "fail to read from wifi channel buffer. " + ex.getMessage());
            }

            if (len < 0) {
                Log.e(logTag, TextHelper.concatStringInt("run: length ", len));
                break;
            }
            if (dataCallback != null) {
                // Only the first len bytes of buf are valid, and buf is overwritten by the next
                // read.
                dataCallback.write(buf, len, 0);
            }
        }

        ready = false;
        if (stateCallback != null) {
            // Called once the loop ends for any reason, before the channel is closed.
            stateCallback.onEvent(this);
        }
        // Returns at once if close already ran, for example through removeSink.
        close();
    }

    @Override
    public String toString() {
        return logTag;
    }
}
