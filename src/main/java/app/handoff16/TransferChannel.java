/*
 * Wraps one TCP socket to the peer and carries length-prefixed command frames over it. sendPacket
 * writes the frames and startReceive reads them, handing each frame with the command flag to
 * dispatchCommand. dispatchCommand routes each command code to the drag, file, text, handshake,
 * heartbeat, droppable and security handlers, and several branches write replies back on this same
 * socket. Writes are serialized on writeLock and the receive loop holds readLock. connected is set
 * when startReceive begins and cleared when it ends, and sendPacket drops data unless it is true,
 * so startReceive must be running before anything is sent. With HandoffSecurity enabled, only
 * command 247 is handled until a challenge has been verified and the server's running flag is set.
 */
package app.handoff16;

import app.handoff2.FileInput;
import app.handoff2.FileNameUtils;
import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;
import app.metrics.ChannelDataListener;
import app.device.DragDataReportManager;
import app.metrics.DragDropReportManager;
import app.device.DragFileTypeRecorder;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import dragdrop.transfer.DragFileManager;
import handoff4.PadCommonUtils;
import handoff.drag.DragTextManager;
import handoff7.PowerKitManager;
import handshake.ColorUtils;
import util.HandoffSecurity;
import util.LogUtils;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public final class TransferChannel implements ChannelDataListener {
    /**
     * Held for the writing of each whole frame, so frames from the receive thread and from other
     * senders never interleave on the stream.
     */
    public final Object writeLock = new Object();
    public final Object readLock = new Object();
    public Socket socket = null;
    public DataOutputStream output;
    public DataInputStream input;
    public String remoteAddress;
    /**
     * Volatile because it is set and cleared on the receive thread but read by any thread that
     * sends.
     */
    public volatile boolean connected = false;

    /**
     * With a null or unconnected socket, the streams stay null. sendPacket then refuses to send,
     * and startReceive ends at once because input is null.
     */
    public TransferChannel(Socket socket) {
        if (socket == null) {
            Log.e("HANDoff-TransferChannel", "socket is null!");
            return;
        }

        this.socket = socket;
        if (!this.socket.isConnected()) {
            Log.e("HANDoff-TransferChannel", "socket not connected!");
            return;
        }

        this.remoteAddress = this.socket.getInetAddress().getHostAddress();

        try {
            // Lingering up to 3 seconds lets close wait for unsent bytes; no-delay sends small
            // command frames without batching.
            this.socket.setSoLinger(true, 3);
            this.socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            Log.e("HANDoff-TransferChannel", "[SocketException]");
        }

        // If either stream fails, the fields created before the failure stay set and the rest stay
        // null; both the send path and the receive path check for null.
        try {
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
        } catch (IOException e) {
            Log.e("HANDoff-TransferChannel", "[IOException]");
        }
    }

    @Override
    public final void send(short type, byte[] buffer) {
        LogUtils.logDebug("HANDoff-TransferChannel", "send cmd type=" + type);
        this.sendPacket(type, buffer);
    }

    /**
     * Handles one received frame by command code, on the thread that runs startReceive, so a slow
     * handler delays reading of the next frame.
     */
    public final void dispatchCommand(short type, byte[] content) {
        TextHelper.logDebugStringInt("Receive CMD_TYPE = ", type, "HANDoff-TransferChannel");
        // Security gate: until the challenge is verified, every command except 247 is dropped
        // without a reply.
        if (HandoffSecurity.enabled && !TransferServer.InstanceHolder.INSTANCE.running && (type) != 247) {
            Log.e("HANDoff-TransferChannel", "challenge not validated");
            return;
        }

        // The peer asks for the pending files. They are sent over a separate connection to
        // clientIp and fileTransferPort, which the handshake and command 10 recorded. getFileNew
        // may yield null when nothing is pending, and that null is passed on unchanged.
        if ((type) == 4) {
            FileInput[] fileInputs = (FileInput[]) DragFileManager.getFileNew()
                    .orElse(null);

            Socket socket = AppLogger.connectSocket(ColorUtils.clientIp, ColorUtils.fileTransferPort, String.valueOf(7));
            DragFileManager.checkLargeFile();

            // With a socket, desktop mode uses HandoffFileTransport and otherwise
            // FileTransportManager, both with transport type 7.
            if (socket != null) {
                if (PadCommonUtils.isDesktopMode()) {
                    HandoffFileTransport.getInstance().launchSocketTransport(fileInputs, 7, socket);
                } else {
                    FileTransportManager.getInstance().launchFileTransport(fileInputs, 7, socket);
                }
            } else {
                // fallback if socket creation fails
                if(DragFileManager.transferChannel == null) {
                    Log.e(DragFileManager.TAG, "transfer channel is null");
                    return;
                }

                // When the file socket cannot be opened, the peer is told through
                // DragFileManager.transferChannel, not this channel, with command 200 carrying "2"
                // in UTF-16LE.
                Log.e(DragFileManager.TAG, "getFileNew socket create fail.");
                DragFileManager.transferChannel
                        .send(
                                (short) 200,
                                Integer.toString(2).getBytes(StandardCharsets.UTF_16LE)
                        );
            }

        } else if ((type) == 2) {
            DragFileManager.onDragFile(content);
        } else if ((type) == 3) {
            DragTextManager.handleDragText(content);
        } else if ((type) == 6) {
            DragFileManager.onCancel(content);
        } else if ((type) == 1) {
            // Command 1 resets the negotiated version to Integer.MIN_VALUE, the same value an
            // empty handshake leaves.
            ColorUtils.version = Integer.MIN_VALUE;
        } else if ((type) == 9) {
            // Handshake: the version comes from the first int of the payload, and the peer's
            // address becomes clientIp for later file connections.
            if ((content.length) == 0) {
                ColorUtils.version = Integer.MIN_VALUE;
                Log.e("HandShakeMgr", "onGetHandShake buffer is null ");
            } else {
                ColorUtils.version = HandoffUtils.readInt(content, 0);
                ColorUtils.clientIp = remoteAddress;
                byte[] hiTraceIdBytes = new byte[0];
                String hiTraceIdString;
                if (DragDataReportManager.getInstance().traceId != null) {
                    hiTraceIdString = Long.toHexString(DragDataReportManager.getInstance().traceId.getChainId());
                } else {
                    hiTraceIdString = "";
                }

                // The reply payload is a 4-byte 10001, a 4-byte byte count, then the trace chain
                // id in hex as UTF-16LE, with ByteBuffer's default big-endian order. For example,
                // chain id 0x1a2b gives "1a2b", which is 8 bytes, so the payload is 16 bytes:
                // 10001, 8, then those 8 bytes. Without a trace id, the payload is 8 bytes with a
                // count of 0.
                hiTraceIdBytes = hiTraceIdString.getBytes(StandardCharsets.UTF_16LE);
                ByteBuffer byteBuffer = ByteBuffer.allocate(8 + hiTraceIdBytes.length);
                byteBuffer.putInt(10001);
                byteBuffer.putInt(hiTraceIdBytes.length);
                byteBuffer.put(hiTraceIdBytes);
                LogUtils.logDebug("HandShakeMgr", "onGetHandShake mVersion : " + ColorUtils.version + ", hiTraceId : " + hiTraceIdString + "hiTraceIdBytes length : " + hiTraceIdBytes.length);

                this.sendPacket((short) 164, byteBuffer.array());
            }
        } else if ((type) == 500) {
            // Heartbeat is answered only on a live connection, and under writeLock like any other
            // frame.
            if (!this.connected || this.socket == null || !this.socket.isConnected()) {
                Log.e(("HANDoff-TransferChannel"), "socket is closed!");
                return;
            }

            synchronized (this.writeLock) {
                if (this.output == null) {
                    Log.e(("HANDoff-TransferChannel"), "mOutputStream is null!");
                    return;
                }

                // This reply is shorter than a sendPacket frame: the length 7 counts the byte, int
                // and short that follow, and 500 sits where sendPacket writes the flag.
                try {
                    this.output.writeInt(7);
                    this.output.writeByte(4);
                    this.output.writeInt(0);
                    this.output.writeShort(500);
                    this.output.flush();
                } catch (IOException e) {
                    Log.e(("HANDoff-TransferChannel"), "[sendHeartBeat IOException]");
                }
                return;
            }
        } else if ((type) == 5) {
            // Droppable query from the peer; the answer is sent later as command 165 by
            // DroppableHandler.
            DroppableHandler.onDroppableData(content);
        } else if ((type) == 10) {
            // get data transfer port
            if ((content.length) == 0) {
                Log.e("HandShakeMgr", "onGetTransferPort buffer is null.");
            } else {
                // The port is the first int of the payload; an empty payload keeps the previous
                // port.
                ColorUtils.fileTransferPort = HandoffUtils.readInt(content, 0);
                LogUtils.logDebug("HandShakeMgr", "get transfer port successful");
            }
        } else if ((type) == 8) {
            // file list
            String fileName;
            int i;
            // File list, UTF-16LE: names separated by "||", with the total size as the last entry.
            // For example "a.txt||b.png||2048" splits into 3 parts, giving 2 files named a.txt and
            // b.png and a total size of 2048. An empty payload splits into one empty part, which
            // gives 0 files, a failed size parse and a size of 0.
            String fileNames = new String(content, 0, content.length, StandardCharsets.UTF_16LE);
            LogUtils.checkModuleLoggable(DragFileManager.TAG);
            DragFileManager.targetPackage = PowerKitManager.getInstance().getForegroundPackage();
            DragFileManager.dragReport.reset();
            DragDataReportManager report = DragFileManager.dragReport;
            report.reportType = 45;
            report.startTime = System.currentTimeMillis();
            report.dragDirection = 2;
            report.setConnectMode(DragFileManager.useNewChannel ? 1 : 0);
            // 获取文件信息
            String[] fileInfo = fileNames.split("\\|\\|");
            // Every part except the last is a file name, so the file count is the part count minus
            // one.
            DragFileManager.dragFileTotal = fileInfo.length - 1;
            DragFileManager.dragReport.dragFileCount = fileInfo.length - 1;
            DragFileTypeRecorder.fileTypes.clear();
            for (i = 0; i < fileInfo.length - 1; ++i) {
                // Each remote name is passed through blockBigFileName and getFileNameFromRemote;
                // an empty result skips that entry but keeps counting.
                Optional<String> optionalStr = DragFileManager.getFileNameFromRemote(FileNameUtils.blockBigFileName(fileInfo[i]));
                if (!optionalStr.isPresent()) {
                    Log.e(DragFileManager.TAG, "[onDragFileList] arg " + i + "is invalid!");
                } else {
                    fileName = optionalStr.get();
                    // The length is compared only to log when name handling shortened the received
                    // name.
                    if ((fileInfo[i].length()) != (fileName).length()) {
                        LogUtils.logDebug(DragFileManager.TAG, "receive filename len blocked from " + (fileInfo[i]).length() + " to " + (fileName).length());
                    }

                    File file = new File(SinkLogHelper.appendTwoStrings(new StringBuilder(), DragFileManager.cacheDir, fileName));
                    LogUtils.logDebug((DragFileManager.TAG), "receive filename len: " + (fileInfo[i]).length());
                    DragFileTypeRecorder.addFileType(fileInfo[i]);
                    // A file of the same name already in the cache directory is deleted before the
                    // new transfer; a failed delete is logged and the list is still processed.
                    if (file.exists() && file.isFile()) {
                        if (!file.delete()) {
                            Log.e((DragFileManager.TAG), "[onDragFileList]failed to delete file!");
                        }

                        TextHelper.logDebugStringInt("[onDragFileList]delete file index: ", i, DragFileManager.TAG);
                    }
                }
            }

            long fileLen = 0L;

            try {
                // After the loop, i equals fileInfo.length - 1, so this reads the last part, the
                // total size.
                fileLen = Long.parseLong(fileInfo[i]);
                DragFileManager.dragReport.dragFileTotalSize = fileLen;
                LogUtils.checkModuleLoggable((DragFileManager.TAG));
            } catch(NumberFormatException e) {
                Log.e((DragFileManager.TAG), "[NumberFormatException]");
            }

            // A size of 0, including one left by a failed parse, skips the free-space check and
            // leaves the transfer uncancelled.
            if (fileLen == 0L) {
                DragFileManager.cancelled = false;
            } else {
                long remainLen = DragFileManager.getAvailableSpace(DragFileManager.externalStorageDir);
                // If free space on externalStorageDir is smaller than the total, the transfer is
                // marked cancelled. The peer gets command 199 with the size as text, and the
                // report ends with error type 3.
                if (remainLen < fileLen) {
                    Log.e((DragFileManager.TAG), "storage not enough. FileLen: " + fileLen + ", remainLen:" + remainLen);

                    DragFileManager.cancelled = true;
                    DragFileManager.sendToChannel((short) 199, HandoffUtils.stringToUtf16Bytes(Long.toString(fileLen)));
                    DragDataReportManager failReport = DragFileManager.dragReport;
                    failReport.dropMode = -1;
                    failReport.dragDropErrorType = 3;
                    failReport.errorMsg = "no memory";
                    failReport.reportEndEvent();
                } else {
                    DragFileManager.cancelled = false;
                    // Transfers above 4194304 bytes (4 MiB) set waitingDialogShown; at or below
                    // that size it is cleared.
                    DragFileManager.waitingDialogShown = fileLen > 4194304L;
                }
            }
        } else if ((type) == 11) {
            DragFileManager.onDragFileListNew(content);
        } else if ((type) == 12) {
            DragFileManager.onDragFileProgress(content);
        } else if ((type) == 246) {
            DragDropReportManager.getInstance().setDragPackage(content);
        } else if ((type) == 247) {
            TransferServer server = TransferServer.InstanceHolder.INSTANCE;
            LogUtils.checkModuleLoggable("HANDoff-TransferServer");

            // The challenge outcome is stored in the server's running flag, which opens or keeps
            // shut the gate at the top of this method. The encrypted reply is sent whatever the
            // outcome; with security off, command 247 does nothing.
            if (HandoffSecurity.enabled) {
                server.running = HandoffSecurity.verifyChallenge(new String(content, StandardCharsets.UTF_8));
                DragFileManager.sendToChannel(
                        (short) 247,
                        HandoffUtils.stringToUtf8Bytes(HandoffSecurity.encryptChallenge())
                );
            }
        } else {
            // Unknown codes are only logged, so a peer with newer commands does not break the
            // loop.
            app.handoff2.TextHelper.logDebugStringInt("unknown command code: ", type, "HANDoff-TransferChannel");
        }
    }

    /**
     * Runs on a pool thread from TransferServer. Reads frames as sendPacket writes them: length
     * (4), pdu type (1), request id (4), flag (2), command (2), operation (4), data length (4),
     * then the data; each frame with flag 170 goes to dispatchCommand. A read failure, the end of
     * the stream or a bad length ends the loop and closes the socket.
     */
    public final void startReceive() {
        this.connected = true;
        // readLock is held for the whole loop, so only one thread can read from this channel at a
        // time.
        synchronized (this.readLock) {
            while (this.input != null) {
                try {
                    this.input.readInt();
                    this.input.readByte();
                    this.input.readInt();
                    short flag = this.input.readShort();
                    short cmdType = this.input.readShort();
                    this.input.readInt();
                    int length = this.input.readInt();
                    // The upper bound is 5 * 1024 * 1024 + 1024 = 5243904 bytes; a longer or
                    // negative data length ends the connection instead of allocating.
                    if (length < 0 || length > 5 * 1024 * 1024 + 1024) {
                        Log.e("HANDoff-TransferChannel", "data length is invalid: " + length);
                        break;
                    }
                    byte[] content = new byte[length];
                    this.input.readFully(content);
                    // Frames with any other flag are still read in full and then discarded, which
                    // keeps the stream aligned on frame boundaries.
                    if (flag == (short) 170) {
                        dispatchCommand(cmdType, content);
                    }
                } catch (IOException e) {
                    Log.e("HANDoff-TransferChannel", "[receive IOException]");
                    break;
                }
            }
        }
        // Cleared before the socket is closed, so later sendPacket calls stop at the connected
        // check.
        this.connected = false;
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            Log.e("HANDoff-TransferChannel", "[close IOException]");
        }
    }

    /**
     * Frame layout: length (4), pdu type 4 (1), request id 0 (4), flag 170 (2), command (2),
     * operation 0 (4), data length (4), then the data. A failed write is only logged.
     */
    public final void sendPacket(short cmdType, byte[] content) {
        if (!this.connected || this.socket == null || !this.socket.isConnected()) {
            Log.e("HANDoff-TransferChannel", "socket is closed!!!");
            return;
        }

        synchronized (this.writeLock) {
            if (this.output == null) {
                Log.e("HANDoff-TransferChannel", "mOutputStream is null!!");
                return;
            }

            try {
                // 17 is the byte count of the header after the length field (1 + 4 + 2 + 2 + 4 +
                // 4). For example, 10 bytes of content give a length of 27 and 31 bytes on the
                // wire; null content gives 17 and a data length of 0.
                int dataLength = 17; // header size
                dataLength += (content == null) ? 0 : content.length;

                this.output.writeInt(dataLength);
                this.output.writeByte(4);
                this.output.writeInt(0);
                this.output.writeShort(170);
                this.output.writeShort(cmdType);
                this.output.writeInt(0);
                if (content != null) {
                    this.output.writeInt(content.length);
                    this.output.write(content);
                } else {
                    this.output.writeInt(0);
                }
                this.output.flush();
            } catch (IOException e) {
                Log.e("HANDoff-TransferChannel", "[sendDragToClient IOException]");
            }
        }
    }
}
