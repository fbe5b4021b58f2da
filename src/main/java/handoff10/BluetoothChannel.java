/*
 * Wraps a connected Bluetooth socket as a two-way byte channel. Outgoing bytes go through read,
 * which writes to the socket; incoming bytes are pumped to the data sink by this object's own
 * thread. The constructor marks the channel connected and grabs the streams. startTransfer starts
 * the reader thread, and read refuses to write until running is set. When input ends or fails, the
 * thread notifies the listener and then closes. readLock guards the connected flag so that
 * teardown runs once, and writeLock serializes writes with the flush and close of the output
 * stream.
 */
package handoff10;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.handoff2.TextHelper;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;

import stream.ByteChannel;
import stream.ControlChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BluetoothChannel extends Thread implements ControlChannel {
    public final Object readLock = new Object();
    public final Object writeLock = new Object();
    public String remoteAddress = null;
    // Bluetooth的连接对象BluetoothSocket
    public BluetoothSocket socket = null;
    public String tag = "HandoffBtCh_";
    public ControlChannel.Listener listener;
    public ByteChannel.DataSink dataSink;
    public InputStream inputStream;
    public OutputStream outputStream;

    public volatile boolean connected = false;
    public volatile boolean running = false;

    @SuppressLint("NewApi")
    public BluetoothChannel(BluetoothSocket socket) {
        tag = tag + Integer.toHexString(hashCode());
        LogUtils.logInfo(tag, "-new");
        // A null socket leaves connected false and both streams null, so close does nothing and
        // run ends on its first pass.
        if (socket == null) {
            Log.e(tag, "HwBluetoothChannel: socket == null");
            return;
        }
        synchronized (readLock) {
            connected = true;
        }
        this.socket = socket;
        if (!this.socket.isConnected()) {
            Log.e(tag, "Bluetooth mBluetoothSocket not connected");
        }
        try {
            // remoteAddress is still null here, so getRemoteAddress reads it from the socket's
            // device, and the result is cached for later calls.
            remoteAddress = getRemoteAddress();

            inputStream = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
        } catch (IOException e) {
            Log.e(tag, TextHelper.startBuilder("build mBluetoothSocket Exception with socket states connected = ")
                    .append(this.socket.isConnected()).append(" exception: ").append(e.getMessage()).toString());
        }
    }

    @Override
    public boolean addListener(ControlChannel.Listener notifyCb) {
        listener = notifyCb;
        return true;
    }

    @Override
    public boolean addSink(ByteChannel.DataSink rdCb) {
        dataSink = rdCb;
        return true;
    }

    @Override
    public boolean connect(ByteChannel remote) {
        return false;
    }

    /**
     * Clears any listener set by addListener; a listener added after open is the one that run
     * notifies when the stream ends.
     */
    @Override
    public void open() {
        listener = null;
    }

    /**
     * @param buf 要发送的数据
     * @return 返回发送数据的状态
     */
    @Override
    public int read(byte[] buf) {
        // Writes buf to the socket and flushes it, returning 0 on success and -1 on any failure.
        // It fails while running is false, that is, before startTransfer or after close.
        LogUtils.checkModuleLoggable(tag);
        if (!running) {
            Log.e(tag, "bt socket is closed");
            return -1;
        }
        try {
            synchronized (writeLock) {
                if (outputStream != null) {
                    outputStream.write(buf);// 将数据写入到OutputStream中
                    outputStream.flush();
                } else {
                    Log.e(tag, "mOutStream is null");
                    return -1;
                }
            }
        } catch (IOException e) {
            String message = e.getMessage();
            // Only a broken pipe closes the channel; other write errors return -1 and leave it
            // open.
            if (message != null && message.contains("Broken pipe")) {
                close();
            }
            TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("fail to write to bluetooth channel buffer."), tag);
            return -1;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e(tag, TextHelper.startBuilder("RuntimeException : ").append(e.getMessage()).toString());
            return -1;
        }
        return 0;
    }

    /**
     * Returns the cached address once it is set. Otherwise it reads the address from the socket,
     * giving an empty string when the socket or its device is missing.
     */
    public String getRemoteAddress() {
        if (remoteAddress != null) {
            return remoteAddress;
        } else {
            String deviceBtAddress = "";
            if (socket != null) {
                BluetoothDevice device = socket.getRemoteDevice();
                if (device != null) {
                    deviceBtAddress = device.getAddress();
                }
            } else {
                Log.e(tag, "mBluetoothSocket and mNearbySocket all null");
            }
            return deviceBtAddress;
        }
    }

    @Override
    public void close() {
        CommUtils.maskBtAddress(remoteAddress);
        LogUtils.checkModuleLoggable(tag);

        // running is cleared first so the reader loop stops; the connected check under readLock
        // makes a second close return early.
        running = false;
        synchronized (readLock) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            synchronized (writeLock) {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(tag, "close() of connect socket failed" + e.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("close mBluetoothSocket failed"), tag);
                }
            }
        }
    }

    @Override
    public String toString() {
        return tag;
    }

    @Override
    public void setPaused(boolean isNeedEncrypt) {
        Log.w(tag, "HwBluetoothChannel setIsNeedEncrypt is running");
    }

    /**
     * Closes the whole channel whatever sink is passed, then drops the current sink.
     */
    @Override
    public void removeSink(ByteChannel.DataSink rdCb) {
        close();
        dataSink = null;
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second start, so a channel that has
     * stopped cannot be restarted; running is reset to false in that case.
     */
    public void startTransfer() {
        if (running) {
            Log.w(tag, "HwBluetoothChannel: start: already running.");
            return;
        }

        try {
            running = true;
            start();
        } catch (IllegalThreadStateException e) {
            Log.e(tag, "HwBluetoothChannel: startTransfer: start() exception: " + e);
            running = false;
        }
    }

    @Override
    public void run() {
        int length;
        byte[] buf = new byte[1024];// 从设备端接收的数据

        while (running) {
            // Resetting length to -1 on each pass means a caught read error falls through to the
            // break below.
            length = -1;
            try {
                if (inputStream != null) {
                    length = inputStream.read(buf);// 从InputStream中读取数据
                    LogUtils.checkModuleLoggable(tag);
                } else {
                    Log.e(tag, "read bluetooth buffer. mInStream is null");
                }
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                Log.e(tag, TextHelper.startBuilder("fail to read from bluetooth channel buffer.").append(e.getMessage()).toString());
            }
            // Each chunk is copied to an exact-size array; for example, a 300-byte read passes a
            // 300-byte array and length 300 to the sink. End of stream (-1) or an error ends the
            // loop.
            if (length >= 0) {
                byte[] newBuf = new byte[length];
                System.arraycopy(buf, 0, newBuf, 0, length);
                if (dataSink != null) {
                    dataSink.write(newBuf, length, 0);
                } else {
                    Log.w(tag, TextHelper.startBuilder("run: null rdCb for buf: ").append(HexUtils.bytesToHex(newBuf, newBuf.length)).toString());
                }
            } else {
                Log.e(tag, TextHelper.concatStringInt("run: length ", length));
                break;
            }
        }
        running = false;

        // The listener hears about the end before this thread calls close.
        if (listener != null) {
            listener.onEvent(this);
        } else {
            Log.w(tag, "run: null notifyCb");
        }

        close();
    }
}
