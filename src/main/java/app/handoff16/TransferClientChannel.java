/*
 * Wraps an already connected socket in data streams, sends framed commands to the phone through
 * send, and reads framed messages back in ClientReadLoop, passing those with flag 170 to
 * DragDropService. The read loop is what sets running to true, and send drops every message while
 * running is false, so the loop must be started before anything can be sent. writeLock keeps each
 * outgoing frame whole and also guards the closing of the output stream. When the read loop ends,
 * it closes both streams and then the socket, and nulls each field.
 */
package app.handoff16;

import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import app.handoff2.TextHelper;
import app.metrics.ChannelDataListener;
import handoff.dragdrop.DragDropService;
import handoff.dragdrop.DragDropCastMode;
import util.HandoffSecurity;
import util.LogUtils;

public final class TransferClientChannel implements ChannelDataListener {
    private static final String TAG = "HANDoff-TransferClientChannel";

    /**
     * Held by send for a whole frame and by the cleanup when it closes outputStream, so a frame in
     * progress finishes before the stream is closed.
     */
    public final Object writeLock = new Object();
    public final Object readLock = new Object();

    public Socket socket = null;
    public DataInputStream inputStream;
    public DataOutputStream outputStream;
    /**
     * Set true by ClientReadLoop when it starts and false when it ends, while send reads it on
     * other threads, hence volatile.
     */
    public volatile boolean running = false;

    /**
     * A null or unconnected socket makes the constructor return early with null streams: send then
     * stops at its socket checks, and the read loop skips its while and goes straight to cleanup.
     */
    public TransferClientChannel(final Socket clientSocket) {
        if (clientSocket == null) {
            Log.e(TAG, "transferClientChannel socket is null!");
            return;
        }
        socket = clientSocket;
        if (!socket.isConnected()) {
            Log.e(TAG, "transferClientChannel socket is not connected!");
            return;
        }
        socket.getInetAddress().getHostAddress();
        try {
            socket.setSoLinger(true, 3); // linger up to 3 seconds on close
            // Turning off Nagle's algorithm lets small command frames go out at once instead of
            // waiting to be combined.
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            Log.e(TAG, "TransferClientChannel has SocketException.");
        }
        // If either stream cannot be opened, that field stays null, and send and the read loop
        // both check for this before using it.
        try {
            inputStream = new DataInputStream(socket.getInputStream());
            outputStream = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            Log.e(TAG, "TransferClientChannel has IOException.");
        }
    }

    @Override
    public void send(final short cmdCode, final byte[] message) {
        TextHelper.logDebugStringInt("sendDragToClient cmdCode:", cmdCode, TAG);
        if (!this.running || socket == null || !socket.isConnected()) {
            LogUtils.logInfo(TAG, "socket is closed!");
            return;
        }
        synchronized (writeLock) {
            if (outputStream == null) {
                Log.e(TAG, "mOutputStream is null!");
                return;
            }
            try {
                int messageLength = 0;
                if (message != null) {
                    messageLength = message.length;
                }
                // header after the length field: pdu type (1), request id (4), command code (2)
                int bodyLength = messageLength + 7;
                // For a 10-byte message bodyLength is 17, so 4 + 17 = 21 bytes go on the wire.
                outputStream.writeInt(bodyLength);
                outputStream.writeByte(4);
                outputStream.writeInt(0);
                outputStream.writeShort(cmdCode);
                if (message != null) {
                    outputStream.write(message);
                }
                outputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "[sendDragToClient IOException]");
            }
        }
    }

    /**
     * Runs on its own thread and uses the outer channel's streams and socket directly; one run
     * reads frames until an error, an end of stream or a bad length, then tears down the
     * connection.
     */
    public final class ClientReadLoop implements Runnable {
        // largest payload accepted from the phone
        private static final int MAX_SIZE = 5 * 1024 * 1024 + 1024;

        @Override
        public void run() {
            Thread.currentThread().setName("TransferChannelThread");
            Thread.currentThread().setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            running = true;
            DragDropCastMode sender = DragDropService.Holder.instance.castBusiness;
            // The challenge goes out as command 247 only when a sender exists, security is enabled
            // and isGarnetorReady is false.
            if (sender != null && !HandoffSinkConnManager.getInstance().garnetorReady.get() && HandoffSecurity.enabled) {
                sender.sendMessage(247, HandoffUtils.stringToUtf8Bytes(HandoffSecurity.encryptChallenge()));
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "sendSecurityRequest.");
            }
            // readLock is held for the whole loop, so no other reader can take bytes from
            // inputStream while frames are being parsed.
            synchronized (readLock) {
                while (inputStream != null) {
                    try {
                        LogUtils.logInfo(TAG, "receive message from phone");
                        // An incoming header is 4+1+4+2+2+4+4 = 21 bytes; the payload size comes
                        // from length, not from bodyLength, which is only logged.
                        int bodyLength = inputStream.readInt(); // total length
                        byte pduType = inputStream.readByte();
                        int requestID = inputStream.readInt();
                        short flag = inputStream.readShort();
                        short cmdCode = inputStream.readShort();
                        int operation = inputStream.readInt();
                        int length = inputStream.readInt();
                        LogUtils.logInfo(TAG, "totalLen: " + bodyLength + ","
                                + "pduType: " + pduType + ","
                                + "requestNum: " + requestID);
                        LogUtils.logInfo(TAG, "cmdCode: " + cmdCode + ","
                                + "operation:" + operation + ","
                                + "dataLen:" + length);
                        // The check comes before the allocation, so a corrupt or hostile length
                        // can neither make a negative-size array nor request more than MAX_SIZE;
                        // either case ends the connection.
                        if (length < 0 || length > MAX_SIZE) {
                            Log.e(TAG, "date length is invalid: " + length);
                            break;
                        }
                        byte[] buffer = new byte[length];
                        int readSize = 0;
                        // read may return fewer bytes than asked, so reading repeats until the
                        // buffer is full. On end of stream it stops early, and the short frame is
                        // dropped and the outer loop ends. A zero length passes
                        // straight through.
                        while (true) {
                            int len = inputStream.read(buffer, readSize, length - readSize);
                            if (len > 0) {
                                readSize += len;
                            }
                            if (readSize >= length || len == -1) {
                                break;
                            }
                        }
                        if (readSize < length) {
                            Log.e(TAG, "[read input stream end of stream]");
                            break;
                        }
                        // Frames with any other flag are still read in full, so the stream stays
                        // aligned on the next header, but their payload is discarded.
                        if (flag == (short) 170) {
                            DragDropService.Holder.instance.handleReceivedMessage(cmdCode, buffer);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "[read input stream IOException]");
                        break;
                    }
                }
            }
            // running is cleared first so that new send calls return at their early check while
            // the streams are being closed.
            running = false;
            synchronized (readLock) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "[close input stream IOException]");
                }
            }
            // Closing under writeLock waits for any send that is mid-frame, and setting the field
            // to null makes later sends stop at their null check.
            synchronized (writeLock) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "[close output stream IOException]");
                }
            }
            try {
                if (socket != null) {
                    socket.close();
                    // With socket set to null, any later send returns at its socket check.
                    socket = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "[close client socket IOException]");
            }
        }
    }
}
