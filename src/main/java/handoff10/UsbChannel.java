/*
 * Wraps one accepted socket as a ControlChannel. read sends bytes out through the socket, and the
 * thread's run loop receives bytes and passes copies to the data sink. The owner sets the sink and
 * listener and then calls startTransfer, which sets transferring and starts the thread; until then
 * read refuses to send. When the peer closes or a read fails, run clears transferring, notifies
 * the listener and closes the streams and socket. close may also be called from outside, and the
 * connected flag checked under readLock ensures the teardown runs once.
 */
package handoff10;

import android.util.Log;

import app.handoff2.TextHelper;
import stream.ByteChannel;
import stream.ControlChannel;
import util.HexUtils;
import util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class UsbChannel extends Thread implements ControlChannel {
    /**
     * readLock guards connected for the once-only close; writeLock keeps a write in read from
     * overlapping the closing of the output stream.
     */
    public final Object readLock = new Object();
    public final Object writeLock = new Object();
    public int channelId;
    /** Business type the accepter gave this channel: 1 command, 2 data. */
    public int busiType;
    public ByteChannel.DataSink dataCallback;
    public Listener stateCallback;
    public Socket socket = null;
    public InputStream inStream;
    public OutputStream outStream;
    public String logTag = "HandoffUsbCh_";
    /**
     * True only when built with a non-null socket; cleared by the first close.
     */
    public volatile boolean connected = false;
    /**
     * Set by startTransfer and cleared by close or when run ends; both read and the receive loop
     * stop once it is false.
     */
    public volatile boolean transferring = false;

    public UsbChannel(Socket socket) {
        logTag = logTag.concat(Integer.toHexString(hashCode()));
        LogUtils.logInfo(logTag, "-new");
        // With a null socket the channel stays unconnected and its streams stay null, so close
        // does nothing and the receive loop exits on its first pass.
        if (socket == null) {
            LogUtils.logInfo(logTag, "socket is null");
            return;
        }
        synchronized (readLock) {
            connected = true;
        }
        this.socket = socket;
        if (!socket.isConnected()) {
            Log.e(logTag, "mSocket is not connected");
        }
        try {
            inStream = this.socket.getInputStream();
            outStream = this.socket.getOutputStream();
        } catch (IOException e) {
            Log.e(logTag, TextHelper.startBuilder("build mSocket Exception with socket states connected:")
                .append(this.socket.isConnected()).append(" exception: ").append(e.getMessage())
                .toString());
        }
    }

    /**
     * Writes the whole of buf to the socket and flushes it, returning 0, or -1 when transfer has
     * not started, the stream is missing or the write fails.
     */
    @Override
    public int read(byte[] buf) {
        LogUtils.checkModuleLoggable(logTag);
        if (!transferring) {
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("socket is closed: mIsRunning"), transferring, logTag);
            return -1;
        }
        try {
            synchronized (writeLock) {
                if (outStream != null) {
                    outStream.write(buf);
                    outStream.flush();
                } else {
                    Log.e(logTag, "mOutStream is null");
                    return -1;
                }
            }
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
            Log.e(logTag, TextHelper.startBuilder("fail to write to channel buffer : ")
                .append(ex.getMessage())
                .toString());
            return -1;
        }
        return 0;
    }

    // Starts the thread that reads from the socket and forwards the data.
    public void startTransfer() {
        // A Thread starts only once, so calling this after the loop has ended reaches start again,
        // which throws IllegalThreadStateException; the catch then resets transferring.
        if (transferring) {
            Log.w(logTag, "UsbChannel: already running.");
            return;
        }
        try {
            transferring = true;
            start(); // 开始数据流传输.
        } catch (IllegalThreadStateException e) {
            transferring = false;
            Log.e(logTag, TextHelper.startBuilder("UsbChannel: startTransfer exception: ")
                .append(e.getMessage())
                .toString());
        }
    }

    @Override
    public void close() {
        LogUtils.checkModuleLoggable(logTag);
        // Cleared before the once-only check so the receive loop stops even when another close has
        // already run.
        transferring = false; // 通知转发线程要退出了.
        synchronized (readLock) {
            if (!connected) {
                return;
            } else {
                connected = false;
            }
        }
        try {
            if (inStream != null) {
                inStream.close();
            }
            // Holding writeLock makes this wait for any write in progress in read before the
            // output stream is closed.
            synchronized (writeLock) {
                if (outStream != null) {
                    outStream.close();
                }
            }
        } catch (IOException ex) {
            Log.e(logTag, "close connect socket failed" + ex.getMessage());
        } finally {
            // The socket is closed in finally so it is released even if closing a stream failed.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("close Socket failed"), logTag);
                }
            }
        }
    }

    @Override
    public void open() {
        // Clears any listener, so open must come before addListener, not after it.
        stateCallback = null;
        LogUtils.checkModuleLoggable(logTag);
    }

    @Override
    public boolean addSink(ByteChannel.DataSink sink) {
        LogUtils.checkModuleLoggable(logTag);
        // Keeps only one sink, and a later call replaces it; the result is always false.
        dataCallback = sink;
        return false;
    }

    @Override
    public boolean addListener(Listener listener) {
        stateCallback = listener;
        LogUtils.checkModuleLoggable(logTag);
        return true;
    }

    @Override
    public void run() {
        int maxLen = 1024;
        byte[] buf = new byte[maxLen];
        while (transferring) {
            // Stays -1 when the stream is missing or the read throws, so both cases end the loop
            // below.
            int length = -1;
            try {
                if (inStream != null) {
                    // Returns up to 1024 bytes, or -1 at end of stream.
                    length = inStream.read(buf); // 从socket中读取数据流.
                    LogUtils.checkModuleLoggable(logTag);
                } else {
                    Log.e(logTag, "read UsbChannel buffer. mInStream is null");
                }
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
                Log.e(logTag, TextHelper.startBuilder("fail to read from UsbChannel channel buffer.")
                    .append(ex.getMessage()).toString());
            }
            if (length < 0) {
                Log.e(logTag, TextHelper.concatStringInt("run: length ", length));
                break;
            }
            // Copying to an exact-length array lets the sink keep the bytes while buf is reused.
            // For example, a 300-byte read gives a 300-byte array, and a 0-byte read gives an
            // empty one.
            byte[] b = new byte[length];
            System.arraycopy(buf, 0, b, 0, length);
            if (dataCallback != null) {
                dataCallback.write(b, length, 0);
            } else {
                Log.w(logTag, TextHelper.startBuilder("run: null mReadCB for buf: ")
                    .append(HexUtils.bytesToHex(b, length)).toString());
            }
        }

        // The listener hears of the end before close releases the streams and socket.
        transferring = false;
        if (stateCallback != null) {
            stateCallback.onEvent(this);
        } else {
            Log.w(logTag, "run: null notifyCb");
        }
        close();
    }

    @Override
    public boolean connect(ByteChannel ch) {
        LogUtils.checkModuleLoggable(logTag);
        return false;
    }

    @Override
    public void setPaused(boolean encrypt) {
        LogUtils.checkModuleLoggable(logTag);
    }

    @Override
    public void removeSink(ByteChannel.DataSink dataCB) {
        LogUtils.checkModuleLoggable(logTag);
    }

    @Override
    public String toString() {
        return logTag;
    }
}
