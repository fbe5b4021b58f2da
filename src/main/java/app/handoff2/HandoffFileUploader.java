/*
 * Uploads a set of local files to a peer, either over a TCP socket or over a session channel
 * carried in the request payload, and reports start, progress and the final result to
 * FileTransportManager. handleUploadRequest checks the inputs, builds File objects and sums their
 * lengths into a FileTransferInfo, then startUploadThread runs an UploadTask on a new thread. In
 * the socket path the task connects, may run a challenge exchange, negotiates a protocol version,
 * sends the file count and total length, then sends a name record and a length-prefixed content
 * record for each file. Failures go through handleRetry or handleUploadError, which may set
 * socketInUse to mark that a retry or reconnect now owns the socket; while it is set, failure
 * reports and closeStreams skip their work. retryCount and reconnectCount are static, so every
 * task shares them.
 */
package app.handoff2;

import android.util.Log;

import app.callback.Payload;
import app.device.HandoffUtils;
import app.handoff6.OneHopNfcShareManager;
import app.handoff6.ShareCallbackImpl;
import app.handoff6.ShareCallback;
import channel.Channel;
import protocol.TransferInfo;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import stream.ByteChannel;
import util.HandoffRadioUtil;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class HandoffFileUploader {
    /**
     * Lazily created shared instance; it is volatile so the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    public static volatile HandoffFileUploader instance;
    /**
     * Channel for the syratec path, taken from the payload in run and closed and cleared at the
     * end of that path or by closeUploadChannel.
     */
    public Channel sessionChannel;
    /**
     * Socket for the socket path; connectUploadSocket replaces it on every attempt and
     * closeUploadSocket clears it after a successful close.
     */
    public Socket uploadSocket = null;
    public final FileTransportManager responder;
    public ShareCallback shareCallback;
    /**
     * Running byte count that every progress value is built on; it is reset to 0 per request,
     * grows with each progress report, and handleRetry passes it to the callback as the
     * transferred length.
     */
    public long totalSentBytes;
    /**
     * Shared count of retries granted by handleRetry; because it must be below 1 for a retry, at
     * most one retry is granted until something resets it.
     */
    public static int retryCount;
    /**
     * Shared count of reconnects started by handleUploadError; the check against 2 allows two
     * reconnects, so three connect attempts in all.
     */
    public static int reconnectCount;
    /**
     * True while a retry or reconnect has taken over the transfer; it suppresses failure reports
     * and stops closeStreams from closing the streams and resetting the counters.
     */
    public boolean socketInUse = false;

    public HandoffFileUploader() {
        this.responder = FileTransportManager.getInstance();
    }

    /**
     * Logs the total size in MiB (bytes divided by 1048576) and the duration in seconds and
     * milliseconds, then stores the duration in request.offset. For example, 5242880 bytes in 2500
     * ms logs 5.0 and 2.5.
     */
    public static void logUploadEnd(HandoffFileUploader uploader, long duration, FileTransferInfo request) {
        StringBuilder sb = new StringBuilder("upload end. totalFileSize: ");
        double totalLength = (double) request.totalLength;
        sb.append(totalLength / 1048576L);
        sb.append(" second：");
        sb.append(((double) duration) / 1000L);
        sb.append(" duration: ");
        sb.append(duration);
        LogUtils.logInfo("HandoffFileUpload", sb.toString());
        request.offset = duration;
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads from both creating one.
     */
    public static HandoffFileUploader getInstance() {
        if (instance == null) {
            synchronized (HandoffFileUploader.class) {
                if (instance == null) {
                    instance = new HandoffFileUploader();
                }
            }
        }
        return instance;
    }

    /**
     * Closes and clears the session channel, then closes the upload socket if there is one; a
     * close failure is only logged. Unlike closeUploadSocket, this leaves the uploadSocket field
     * set.
     */
    public final void closeUploadChannel() {
        if (this.sessionChannel != null) {
            LogUtils.logInfo("HandoffFileUpload", "closeSessionChannel.");
            this.sessionChannel.close();
            this.sessionChannel = null;
        }
        Socket socket = this.uploadSocket;
        if (socket == null) {
            Log.w("HandoffFileUpload", "mUploadSocket is null, not need to cancel");
            return;
        }
        try {
            socket.close();
        } catch (IOException e2) {
            StringBuilder sb = new StringBuilder("cancelRunningUploadRequest. mUploadSocket close error.");
            sb.append(e2);
            Log.e("HandoffFileUpload", sb.toString());
        }
    }

    /**
     * Validates the inputs and the payload, builds the file list and the total size, then hands
     * off to startUploadThread. Every early exit reports status 4 through the responder with a
     * negative code: -2 for bad inputs or files, -3 for a missing socket address.
     */
    public final void handleUploadRequest(FileInput[] inputs, int fileIndex, Payload serverInfo) {
        LogUtils.logInfo("HandoffFileUpload", "handleUploadRequest. enter ");
        FileTransferInfo request = new FileTransferInfo();
        // At this point request.filePaths is still null, so the report carries an empty path
        // array.
        if (inputs == null || inputs.length < 1) {
            Log.e("HandoffFileUpload", "handleUploadRequest. inputs is error");
            FileTransportManager fileTransportManager = this.responder;
            String[] strArr = request.filePaths;
            String[] fileArr = strArr == null ? new String[0] : Arrays.copyOf(strArr, strArr.length);
            fileTransportManager.reportFileTransportResult(4, -2, null, null, 0, fileArr, request.totalLength, request.offset);
            return;
        }
        // Reset per request before any thread starts, so progress counting begins at zero and no
        // earlier retry state blocks the failure reports.
        this.totalSentBytes = 0;
        this.socketInUse = false;
        if (inputs[0] == null) {
            Log.e("HandoffFileUpload", "handleUploadRequest. inputs[0] is error");
            FileTransportManager fileTransportManager = this.responder;
            String[] strArr = request.filePaths;
            String[] fileArr = strArr == null ? new String[0] : Arrays.copyOf(strArr, strArr.length);
            fileTransportManager.reportFileTransportResult(4, -2, null, null, 0, fileArr, request.totalLength, request.offset);
            return;
        }
        FileInput input = inputs[0];
        // Without a channel the socket path is used, which needs the payload's value as host and
        // its code as port; a port of 0 is rejected.
        if (serverInfo.channel == null) {
            LogUtils.logInfo("HandoffFileUpload", "handleUploadRequest in socket");
            if (serverInfo.value == null || serverInfo.code == 0) {
                Log.e("HandoffFileUpload", "handleUploadRequest. serverIp or serverPort is null");
                this.responder.reportTransportResult(4, -3, input, request);
                return;
            }
        }

        // paths and files are parallel arrays of inputs.length. A null input, or a path that fails
        // checkExternalFilePath, leaves a null slot that later loops skip or report.
        String[] paths = new String[inputs.length];
        File[] files;
        if (inputs.length < 1) {
            Log.e("HandoffFileUpload", "getFilesFromInputs. inputs error");
            files = new File[0];
        } else {
            files = new File[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                if (inputs[i] == null) {
                    String e2 = "inputs i: " + i + " is error";
                    Log.e("HandoffFileUpload", e2);
                } else {
                    paths[i] = inputs[i].path;
                    if (FileNameUtils.checkExternalFilePath(paths[i])) {
                        files[i] = new File(paths[i]);
                    }
                }
            }
        }
        // The paths are copied into the request before the file checks, so the failure reports
        // below carry them.
        request.filePaths = Arrays.copyOf(paths, paths.length);
        if (files.length < 1) {
            Log.e("HandoffFileUpload", "handleUploadRequest. getFiles error");
            this.responder.reportTransportResult(4, -2, input, request);
            return;
        }
        // Sums the lengths of the non-null files. A file that does not exist is logged but still
        // counted, and File.length returns 0 for it: files of 1000 and 2500 bytes plus a missing
        // one give 3500.
        long totalLength = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                Log.e("HandoffFileUpload", "files i: " + i + " is error");
            } else {
                if (!files[i].exists()) {
                    StringBuilder sb = new StringBuilder("files i: ");
                    sb.append(i);
                    sb.append(" is error,files[i].exists():");
                    sb.append(files[i].exists());
                    sb.append(" files[i].getPath():");
                    sb.append(files[i].getPath());
                    Log.e("HandoffFileUpload", sb.toString());
                }
                totalLength += files[i].length();
            }
        }
        // Only a negative sum is rejected here; a zero total goes on to the upload.
        if (totalLength < 0) {
            Log.e("HandoffFileUpload", "handleUploadRequest. totalLength is zero");
            this.responder.reportTransportResult(4, -2, input, request);
            return;
        }
        request.totalLength = totalLength;
        startUploadThread(files, request, fileIndex, serverInfo, input);
    }

    /**
     * Every call starts a separate named thread. handleUploadError also calls this to reconnect,
     * so a reconnect is a fresh UploadTask with the same arguments. Uncaught exceptions only reach
     * UploadExceptionHandler.
     */
    public final void startUploadThread(File[] files, FileTransferInfo request, int fileIndex, Payload serverAddress, FileInput input) {
        UploadTask task = new UploadTask(files, request, fileIndex, serverAddress, input);
        Thread uploadThread = new Thread(task, "HandoffTlvUpload");
        uploadThread.setUncaughtExceptionHandler(new UploadExceptionHandler());
        uploadThread.start();
    }

    /**
     * Holds the arguments of one upload attempt. The request object is shared with the responder
     * calls and is changed during the run: transportType takes the file count and businessType the
     * current file index.
     */
    public final class UploadTask implements Runnable {
        public File[] files;
        public FileInput input;
        public int fileIndex;
        public FileTransferInfo request;
        public Payload serverAddress;

        public UploadTask(File[] files, FileTransferInfo request, int fileIndex, Payload serverAddress, FileInput input) {
            this.files = files;
            this.request = request;
            this.fileIndex = fileIndex;
            this.serverAddress = serverAddress;
            this.input = input;
        }

        /**
         * Closes the data wrappers before their underlying streams, then the socket, and resets
         * both static counters. All closes share one try, so an IOException from one skips the
         * closes after it.
         */
        public final void closeStreams(OutputStream outputStream, DataOutputStream dataOutputStream, InputStream inputStream, DataInputStream dataInputStream) {
            // a reconnect or retry keeps using the socket, so nothing is closed then
            if (!HandoffFileUploader.this.socketInUse) {
                reconnectCount = 0;
                retryCount = 0;
                try {
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    closeUploadSocket();
                } catch (IOException e) {
                    Log.e("HandoffFileUpload", "upload. exception occurred:" + e);
                }
            }
        }

        /**
         * The field is cleared only after close succeeds; if close throws, the closed socket stays
         * referenced until the next connect replaces it.
         */
        public final void closeUploadSocket() {
            try {
                Socket socket = HandoffFileUploader.this.uploadSocket;
                if (socket != null) {
                    socket.close();
                    HandoffFileUploader.this.uploadSocket = null;
                }
            } catch (IOException e) {
                StringBuilder sb = new StringBuilder("upload. socket close failed ! e :");
                sb.append(e.toString());
                Log.e("HandoffFileUpload", sb.toString());
            }
        }

        /**
         * Chooses a solution number from the exception message: 0 for "connection abort", "Broken
         * pipe" or "Connection reset", otherwise -1. It is forced to -1 when Wi-Fi or Bluetooth is
         * off or the upload was cancelled. If a retry is still allowed, it closes the socket,
         * counts the retry and sets socketInUse, so the caller skips its own failure report. It
         * then sends the callback a TransferInfo with the given code.
         */
        public final void handleRetry(Exception exc, int businessType) {
            // Cleared first, so socketInUse ends up set only when a retry is granted below.
            HandoffFileUploader.this.socketInUse = false;
            String e = exc.getMessage();
            LogUtils.logInfo("HandoffFileUpload", "getSolutionNum. e: " + e);
            int reportedSolutionNum = -1;
            int solutionNum = -1;
            if (e != null && e.contains("connection abort")) {
                solutionNum = 0;
            }
            if (e != null && e.contains("Broken pipe")) {
                solutionNum = 0;
            }
            if (e != null && e.contains("Connection reset")) {
                solutionNum = 0;
            }
            // The context for the radio checks comes from the manager behind shareCallback, which
            // must be a ShareCallbackImpl for these casts to succeed.
            if (!HandoffRadioUtil.isWifiEnabled(((ShareCallbackImpl) HandoffFileUploader.this.shareCallback).outer.mContext) || !HandoffRadioUtil.isBluetoothEnabled() || FileTransportManager.getInstance().uploadCancelled) {
                LogUtils.logInfo("HandoffFileUpload", "getSolutionNum. wifi or bluetooth is disabled retry invalid !");
                solutionNum = -1;
            }
            StringBuilder sb = new StringBuilder("continueUploadFile. e: ");
            sb.append(exc.getMessage());
            sb.append(" solutionNum:");
            sb.append(solutionNum);
            sb.append("  mRetryUploadCount:");
            sb.append(HandoffFileUploader.retryCount);
            LogUtils.logInfo("HandoffFileUpload", sb.toString());
            // byte 8 of the peer capabilities marks support for continuing the transfer
            byte[] keyBytes = HandoffUtils.keyBytes;
            // The capability array must hold at least 10 bytes and have byte 8 equal to 1.
            // Otherwise a transport error is sent and no TransferInfo follows, with socketInUse
            // left false, so the caller reports -7.
            if (!(keyBytes != null && keyBytes.length - 1 >= 9 && keyBytes[8] == 1)) {
                Log.e("HandoffFileUpload", "+++  this pc version is not support nfc touch to continue transport !");
                ((ShareCallbackImpl) HandoffFileUploader.this.shareCallback).sendTransportError("transfer error !");
                return;
            }
            // Example: on a first "Broken pipe" with both radios on, retryCount goes from 0 to 1,
            // the level sent is 0 and socketInUse is true. On a later failure while retryCount is
            // still 1, the level stays -1 and socketInUse stays false, so the caller reports -7.
            if (HandoffFileUploader.retryCount < 1) {
                if (solutionNum != -1) {
                    closeUploadSocket();
                    StringBuilder builder = new StringBuilder("continueUploadFile ");
                    builder.append("!mRetryUploadCount:");
                    builder.append(HandoffFileUploader.retryCount);
                    LogUtils.logInfo("HandoffFileUpload", builder.toString());
                    HandoffFileUploader.retryCount++;
                    HandoffFileUploader.this.socketInUse = true;
                }
                reportedSolutionNum = solutionNum;
            }
            String message = exc.getMessage();
            HandoffFileUploader uploader = HandoffFileUploader.this;
            long sentBytes = uploader.totalSentBytes;
            ShareCallbackImpl callback = (ShareCallbackImpl) uploader.shareCallback;
            // The cancel flag is cleared, and the bytes sent so far are stored as the transferred
            // length. sendSingleFile then reports progress only after it passes that mark.
            FileTransportManager.getInstance().uploadCancelled = false;
            callback.outer.mTransferredLength = sentBytes;
            LogUtils.logInfo("handoff-OneHopNFCShareManager", "+++ SendProgressRequest handoff start ! +++");
            TransferInfo transferInfo = new TransferInfo();
            // The TransferInfo carries businessType as its code (the failing file index, or 0 for
            // header steps), the solution number as its level, and the exception message as its
            // label.
            transferInfo.code = businessType;
            transferInfo.level = reportedSolutionNum;
            transferInfo.label = message;
            callback.onSendCmdData(transferInfo);
        }

        /**
         * Creates a new socket for each attempt. It enables TCP_NODELAY, sets a 10 s read timeout
         * so a silent peer fails a read instead of blocking forever, turns linger off, and allows
         * 2 s to connect. A connect failure throws to run, whose handler matches "failed to
         * connect to" to decide on a reconnect.
         */
        public final void connectUploadSocket() throws IOException {
            HandoffFileUploader.this.uploadSocket = new Socket();
            Payload address = this.serverAddress;
            InetSocketAddress inetSocketAddress = new InetSocketAddress((String) address.value, address.code);
            HandoffFileUploader.this.uploadSocket.setTcpNoDelay(true);
            HandoffFileUploader.this.uploadSocket.setSoTimeout(10000);
            HandoffFileUploader.this.uploadSocket.setSoLinger(false, 0);
            HandoffFileUploader.this.uploadSocket.connect(inetSocketAddress, 2000);
            LogUtils.logInfo("HandoffFileUpload", "upload. socket connected");
        }

        /**
         * Returns true when the upload must stop and false to continue. It writes the short value
         * 1 and reads one short back. A failed write goes through handleRetry and reports -7 only
         * if no retry took over. A failed read becomes -1 and always reports -7. Any other reply
         * value lets the upload continue.
         */
        public final boolean negotiateProtocolVersion(DataOutputStream dataOutputStream, DataInputStream dataInputStream) {
            boolean hasWrite;
            try {
                dataOutputStream.writeShort(1);
                dataOutputStream.flush();
                hasWrite = true;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "uploadFileNum. exception occurred:" + e);
                handleRetry(e, 0);
                hasWrite = false;
            }
            if (!hasWrite) {
                if (!HandoffFileUploader.this.socketInUse) {
                    Log.e("HandoffFileUpload", "uploadProtocolVersion failure");
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                }
                return true;
            }
            short protocol;
            try {
                protocol = dataInputStream.readShort();
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "readProtocolVersion exception occurred: " + e);
                protocol = -1;
            }
            if (protocol == -1) {
                Log.e("HandoffFileUpload", "uploadProtocolVersion failure");
                HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                return true;
            }
            return false;
        }

        /**
         * For connect failures, up to two reconnects each start a new thread with the same
         * arguments. socketInUse is set first, so this task's finally block leaves the counters
         * alone and the -1 report is skipped. Example: attempts 1 and 2 fail and raise
         * reconnectCount to 1 and then 2, and a failure of attempt 3 reports -1. Any other
         * IOException reports -1 at once.
         */
        public final void handleUploadError(IOException e) {
            HandoffFileUploader.this.socketInUse = false;
            String msg = e.getMessage();
            if (msg != null && msg.contains("failed to connect to")) {
                Log.e("HandoffFileUpload", "upload. exception occurred: connect failed !");
                if (HandoffFileUploader.reconnectCount < 2) {
                    HandoffFileUploader.this.socketInUse = true;
                    closeUploadSocket();
                    StringBuilder builder = new StringBuilder("upload. socket reconnect !");
                    builder.append("mReconnectCount:");
                    builder.append(HandoffFileUploader.reconnectCount);
                    LogUtils.logInfo("HandoffFileUpload", builder.toString());
                    HandoffFileUploader.reconnectCount++;
                    HandoffFileUploader.this.startUploadThread(this.files, this.request, this.fileIndex, this.serverAddress, this.input);
                }
            } else {
                Log.e("HandoffFileUpload", SinkLogHelper.concatStrings("upload. exception occurred: ", msg));
            }
            if (!HandoffFileUploader.this.socketInUse) {
                HandoffFileUploader.this.responder.reportTransportResult(4, -1, this.input, this.request);
            }
        }

        /**
         * Sends two tagged records, byte 1 with the int file count and byte 2 with the long total
         * length, and returns true to stop the upload. For example, 3 files totalling 3500 bytes
         * send 01 00000003 02 0000000000000DAC, the same 14-byte layout the syratec header uses.
         */
        public final boolean sendFileCountAndTotalLength(DataOutputStream dataOutputStream, File[] files) {
            int fileNum = files.length;
            boolean success;
            try {
                // 发送文件数量类型,文件数量
                dataOutputStream.writeByte(1);
                dataOutputStream.writeInt(fileNum);
                dataOutputStream.flush();
                success = true;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "uploadFileNum. exception occurred:" + e);
                handleRetry(e, 0);
                success = false;
            }
            if (!success) {
                if (!HandoffFileUploader.this.socketInUse) {
                    Log.e("HandoffFileUpload", "uploadFileNum failure");
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                }
                return true;
            }
            // 发送文件总大小类型,文件总大小
            long totalLength = this.request.totalLength;
            boolean lengthSent;
            try {
                dataOutputStream.writeByte(2);
                dataOutputStream.writeLong(totalLength);
                dataOutputStream.flush();
                lengthSent = true;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "uploadTotalFileLength. exception occurred:" + e);
                handleRetry(e, 0);
                lengthSent = false;
            }
            if (!lengthSent) {
                if (!HandoffFileUploader.this.socketInUse) {
                    Log.e("HandoffFileUpload", "uploadTotalFileLength failure");
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                }
                return true;
            }
            return false;
        }

        /**
         * Sends one file as a name record (byte 16 plus writeUTF) and a content record (byte 17,
         * the long length, then the raw bytes). It reports progress along the way and returns true
         * to stop the upload.
         */
        public final boolean sendSingleFile(DataOutputStream dataOutputStream, File[] files) {
            // The file index comes from request.businessType, which run sets to the loop counter
            // before each call.
            int i = this.request.businessType;
            File currentFile = files[i];
            if (currentFile == null || !currentFile.exists()) {
                Log.e("HandoffFileUpload", "filesToUpload i: " + i + " is error  filesToUpload[i]:" + currentFile + " is null or not exist.");
                HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                return true;
            }
            currentFile.length();
            currentFile.getName();
            LogUtils.checkModuleLoggable("HandoffFileUpload");
            // 要上传的文件名字为文件名的UTF格式长度+ 文件名
            String fileName = currentFile.getName();
            boolean success;
            try {
                // writeUTF writes a two-byte length and then modified UTF-8. A name that encodes
                // to more than 65535 bytes throws UTFDataFormatException, an IOException, and so
                // goes to handleRetry.
                dataOutputStream.writeByte(16);
                dataOutputStream.writeUTF(fileName);
                dataOutputStream.flush();
                success = true;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "uploadFileName. exception occurred:" + e);
                handleRetry(e, i);
                success = false;
            }
            if (!success) {
                if (!HandoffFileUploader.this.socketInUse) {
                    // On a final failure with no retry pending, the retry count is reset so a
                    // later request may retry again.
                    HandoffFileUploader.retryCount = 0;
                    Log.e("HandoffFileUpload", "uploadFileName failure");
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                }
                return true;
            }

            FileTransferInfo request = this.request;
            long totalLength = request.totalLength;
            // transportType holds the file count set in run; together with fileIndex it is passed
            // to notifyProgress.
            int transportType = request.transportType;
            int businessType = request.businessType;
            boolean isSendFileSuccess;
            try (FileInputStream uploadFileInputStream = new FileInputStream(currentFile)) {
                // Content is streamed in 64 KiB reads; a read may return fewer bytes, and only
                // readLength bytes are written each time.
                byte[] buffer = new byte[65536];
                long lastTime = System.currentTimeMillis();
                // 发送文件内容类型
                dataOutputStream.writeByte(17);
                // The length is read again here rather than taken from the total, so the peer gets
                // the file's size at the moment of sending.
                dataOutputStream.writeLong(currentFile.length());
                int readLength = uploadFileInputStream.read(buffer);
                long fileCurrentSize = 0;
                long totalProgressSize = 0;
                while (readLength != -1) {
                    dataOutputStream.write(buffer, 0, readLength);
                    fileCurrentSize += readLength;
                    totalProgressSize += readLength;
                    long elapsed = System.currentTimeMillis() - lastTime;
                    // progress is reported at the end of a file, or after 1% of the total and 500 ms
                    if (fileCurrentSize == currentFile.length() || ((double) totalProgressSize / totalLength >= 0.01 && elapsed >= 500L)) {
                        HandoffFileUploader uploader = HandoffFileUploader.this;
                        long sentBytes = uploader.totalSentBytes;
                        ShareCallback callback = uploader.shareCallback;
                        OneHopNfcShareManager manager = ((ShareCallbackImpl) callback).outer;
                        // The progress value is the manager's transferredOffset plus the bytes in
                        // this reporting window plus earlier sent bytes. Example: with a
                        // 10,000,000-byte total, 1% is 100,000, so after two 65536-byte chunks
                        // (131072) and 500 ms a report is due. The window counters reset only when
                        // a report is actually sent.
                        long progress = manager.transferredOffset + totalProgressSize + sentBytes;
                        uploader.totalSentBytes = progress;
                        // Nothing is reported until progress passes the transferred length that
                        // handleRetry last stored, so a resumed transfer does not report values it
                        // already passed.
                        if (progress > ((ShareCallbackImpl) callback).outer.mTransferredLength) {
                            int taskFileIndex = this.fileIndex;
                            // Passes the total, the progress, the file count plus fileIndex, and
                            // the current file index plus fileIndex.
                            uploader.responder.notifyProgress(this.input, totalLength, progress, transportType + taskFileIndex, taskFileIndex + businessType);
                            // 打印上传进度
                            currentFile.length();
                            LogUtils.checkModuleLoggable("HandoffFileUpload");
                            lastTime = System.currentTimeMillis();
                            totalProgressSize = 0;
                        }
                    }
                    // Flushing after every chunk pushes the data to the socket as it is read
                    // rather than letting it collect in the stream.
                    dataOutputStream.flush();
                    readLength = uploadFileInputStream.read(buffer);
                }
                isSendFileSuccess = true;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "uploadFileContent. exception occurred:" + e);
                // The current file index is passed as the code, so the retry's TransferInfo
                // identifies which file failed.
                handleRetry(e, this.request.businessType);
                isSendFileSuccess = false;
            }
            if (!isSendFileSuccess) {
                if (!HandoffFileUploader.this.socketInUse) {
                    HandoffFileUploader.retryCount = 0;
                    LogUtils.logInfo("HandoffFileUpload", "uploadFileContent failure mSocketIsUse:" + HandoffFileUploader.this.socketInUse + "  i:" + i);
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                }
                return true;
            }
            return false;
        }

        /**
         * Reports status 0 and clears socketInUse and retryCount, so the closeStreams call in
         * run's finally block does the full cleanup.
         */
        public final void finishUpload() {
            HandoffFileUploader.this.responder.reportTransportResult(4, 0, this.input, this.request);
            HandoffFileUploader.this.socketInUse = false;
            HandoffFileUploader.retryCount = 0;
        }

        /**
         * Writes the challenge from HandoffSecurity with writeUTF, reads the peer's UTF reply and
         * returns the verification result. Any IOException counts as a mismatch, and no retry is
         * attempted; run reports -7 for a false result.
         */
        public final boolean validChangeResponse(DataOutputStream dataOutputStream, DataInputStream dataInputStream) {
            try {
                dataOutputStream.writeUTF(HandoffSecurity.encryptChallenge());
                dataOutputStream.flush();
                boolean isEqual = HandoffSecurity.verifyChallenge(dataInputStream.readUTF());
                StringBuilder builder = new StringBuilder("encrypt result is ");
                builder.append(isEqual);
                LogUtils.logInfo("HandoffFileUpload", builder.toString());
                return isEqual;
            } catch (IOException e) {
                Log.e("HandoffFileUpload", "validChangeResponse exception occurred: " + e);
                return false;
            }
        }

        @Override
        public final void run() {
            LogUtils.logInfo("HandoffFileUpload", "upload file enter.");
            // The start is reported before either path runs, so even an immediate failure follows
            // a start notification.
            HandoffFileUploader.this.responder.notifyStart(this.input);
            // The path is chosen by FileTransportManager's isSyratec flag. The syratec path needs
            // a channel in the payload; without one it logs and returns with no result reported.
            if (FileTransportManager.getInstance().isSyratec) {
                if (this.serverAddress.channel != null) {
                    long startTransTimeStamp = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder("upload enter by syratec. startTransTimeStamp: ");
                    sb.append(startTransTimeStamp);
                    LogUtils.logInfo("HandoffFileUpload", sb.toString());

                    Channel channel = HandoffFileUploader.this.sessionChannel = (Channel) this.serverAddress.channel;
                    FileTransferInfo request = this.request;
                    int fileNum = this.files.length;
                    // A 14-byte header: byte 1, the int count, byte 2 and the long total.
                    // ByteBuffer is big-endian by default, so the bytes match what
                    // DataOutputStream writes in the socket path.
                    ByteBuffer header = ByteBuffer.allocate(14);
                    header.put((byte) 1);
                    header.putInt(fileNum);
                    header.put((byte) 2);
                    long totalLength = request.totalLength;
                    header.putLong(totalLength);
                    LogUtils.logInfo("HandoffFileUpload", "uploadFileNumAndTotalLengthBySyratec fileNum" + fileNum + "totalFileLength:" + totalLength);
                    // Each block is passed to the channel's read method, and only a result of 0
                    // counts as sent. Anything else stops the upload with -7, and this path has no
                    // retry.
                    if (channel.read(header.array()) != 0) {
                        Log.e("HandoffFileUpload", "uploadFileNum failure by syratec");
                        HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                        return;
                    }
                    for (int i2 = 0; i2 < this.files.length; i2++) {
                        File file = this.files[i2];
                        if (file == null || !file.exists()) {
                            Log.e("HandoffFileUpload", "filesToUpload i: " + i2 + " is error  filesToUpload[i]:" + file + " is null or not exist.");
                            HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                            return;
                        }
                        file.length();
                        file.getName();
                        LogUtils.checkModuleLoggable("HandoffFileUpload");

                        // 要上传的文件名字为文件名的UTF格式长度+ 文件名
                        ByteChannel nameChannel = HandoffFileUploader.this.sessionChannel;
                        String filename = file.getName();
                        // A 3-byte tag: byte 16 plus the UTF-8 byte length as a short, followed by
                        // the name bytes as a separate block. For example, "a.txt" sends 10 00 05
                        // and then 5 bytes.
                        ByteBuffer fileNameBuffer = ByteBuffer.allocate(3);
                        fileNameBuffer.put((byte) 16);
                        byte[] fileNameBytes = filename.getBytes(StandardCharsets.UTF_8);
                        fileNameBuffer.putShort((short) fileNameBytes.length);
                        byte[] fileNameTag = fileNameBuffer.array();
                        boolean sendFileNameSyratecSuccess = false;
                        if (nameChannel.read(fileNameTag) == 0) {
                            LogUtils.logInfo("HandoffFileUpload", "uploadFileNumBySyratec fileName type:" + fileNameTag.length);
                            if (nameChannel.read(fileNameBytes) == 0) {
                                sendFileNameSyratecSuccess = true;
                                LogUtils.logInfo("HandoffFileUpload", "uploadFileNumBySyratec fileName:" + fileNameBytes.length);
                            }
                        }
                        if (!sendFileNameSyratecSuccess) {
                            HandoffFileUploader.retryCount = 0;
                            Log.e("HandoffFileUpload", "uploadFileName failure");
                            HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                            return;
                        }

                        ByteChannel lengthChannel = HandoffFileUploader.this.sessionChannel;
                        long fileLength = file.length();
                        // A 9-byte content header: byte 17 plus the file length as a long.
                        ByteBuffer length9 = ByteBuffer.allocate(9);
                        length9.put((byte) 17);
                        length9.putLong(fileLength);
                        LogUtils.logInfo("HandoffFileUpload", "uploadFileNumBySyratec length9");
                        if (lengthChannel.read(length9.array()) != 0) {
                            Log.e("HandoffFileUpload", "uploadTotalFileLength failure by syratec");
                            HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                            return;
                        }

                        ByteChannel contentChannel = HandoffFileUploader.this.sessionChannel;
                        FileInput currentInput = this.input;
                        FileTransferInfo currentRequest = this.request;
                        boolean isSendFileSuccess;
                        try (FileInputStream fileInputStream = new FileInputStream(file)) {
                            // Reads in 1 MiB blocks. A short read is copied into an exact-size
                            // array so the channel receives only valid bytes, while a full read
                            // sends the buffer itself. A 2.5 MiB file goes out as 1048576, 1048576
                            // and then a copied 524288.
                            byte[] buffer = new byte[1048576];
                            isSendFileSuccess = true;
                            for (int readLength = fileInputStream.read(buffer); readLength != -1; readLength = fileInputStream.read(buffer)) {
                                LogUtils.logInfo("HandoffFileUpload", "uploadFileContentSyratec readLength: " + readLength);
                                boolean sendFailed;
                                if (readLength < 1048576) {
                                    byte[] byteFileData = new byte[readLength];
                                    System.arraycopy(buffer, 0, byteFileData, 0, readLength);
                                    // A null channel counts as a failed send.
                                    sendFailed = contentChannel == null || contentChannel.read(byteFileData) != 0;
                                } else {
                                    sendFailed = contentChannel == null || contentChannel.read(buffer) != 0;
                                }
                                if (sendFailed) {
                                    LogUtils.logInfo("HandoffFileUpload", "mDataSession is null or write failed. ");
                                    isSendFileSuccess = false;
                                    break;
                                }
                            }
                            if (isSendFileSuccess) {
                                LogUtils.logInfo("HandoffFileUpload", "success uploadFileContentSyratec file " + file.getName());
                            }
                        } catch (IOException e) {
                            LogUtils.logInfo("HandoffFileUpload", "sendFileContent failed with IOException. " + e);
                            isSendFileSuccess = false;
                        }
                        if (!isSendFileSuccess) {
                            HandoffFileUploader.retryCount = 0;
                            LogUtils.logInfo("HandoffFileUpload", "uploadFileContent failure mSocketIsUse:" + HandoffFileUploader.this.socketInUse + "  i:" + i2);
                            HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                            return;
                        }
                    }
                    // This path sends no progress notifications; only the final duration and the
                    // status 0 result are reported before the channel is closed.
                    long endTransTimeStamp = System.currentTimeMillis();
                    long duration = endTransTimeStamp - startTransTimeStamp;
                    HandoffFileUploader.logUploadEnd(HandoffFileUploader.this, duration, this.request);
                    HandoffFileUploader.this.responder.reportTransportResult(4, 0, this.input, this.request);
                    HandoffFileUploader uploader = HandoffFileUploader.this;
                    if (uploader.sessionChannel != null) {
                        LogUtils.logInfo("HandoffFileUpload", "closeSessionChannel.");
                        uploader.sessionChannel.close();
                        uploader.sessionChannel = null;
                    }
                    return;
                }
                Log.e("HandoffFileUpload", "send task run failed, mSessionChannel is null");
                return;
            }
            LogUtils.logInfo("HandoffFileUpload", "upload enter by socket. ");
            // Declared outside the try so the finally block can pass them to closeStreams, which
            // handles nulls left by an early failure.
            OutputStream socketOut = null;
            DataOutputStream outputStream = null;
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            try {
                connectUploadSocket();
                socketOut = HandoffFileUploader.this.uploadSocket.getOutputStream();
                inputStream = HandoffFileUploader.this.uploadSocket.getInputStream();
                if (socketOut == null || inputStream == null) {
                    Log.e("HandoffFileUpload", "uploadSocket.getOutputStream or getInputStream failure");
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                    return;
                }
                outputStream = new DataOutputStream(socketOut);
                dataInputStream = new DataInputStream(inputStream);
                // transportType is reused to hold the file count, which sendSingleFile reads when
                // reporting progress.
                this.request.transportType = this.files.length;
                LogUtils.logInfo("HandoffFileUpload", "upload start. totalFileLength: " + this.request.totalLength + " ,fileNum: " + this.request.transportType);
                long startTransTimeStamp = System.currentTimeMillis();
                // The challenge exchange runs only when HandoffUtils.supportsResponseVersion(2) is
                // true; a failed check ends the upload with -7.
                if (HandoffUtils.supportsResponseVersion(2) && !validChangeResponse(outputStream, dataInputStream)) {
                    HandoffFileUploader.this.responder.reportTransportResult(4, -7, this.input, this.request);
                    return;
                }
                // The helpers return true to stop, so the short-circuit sends the count and length
                // records only after a version reply has been read.
                if (negotiateProtocolVersion(outputStream, dataInputStream) || sendFileCountAndTotalLength(outputStream, this.files)) {
                    return;
                }
                boolean isSendFailed = false;
                for (int i = 0; i < this.files.length; i++) {
                    // The index is stored in the request because sendSingleFile reads the file
                    // index from there.
                    this.request.businessType = i;
                    isSendFailed = sendSingleFile(outputStream, this.files);
                    if (isSendFailed) {
                        break;
                    }
                }
                // The end is logged and success reported only when every file was sent; a failure
                // has already been reported or handed to a retry.
                if (!isSendFailed) {
                    long endTransTimeStamp = System.currentTimeMillis();
                    long duration = endTransTimeStamp - startTransTimeStamp;
                    HandoffFileUploader.logUploadEnd(HandoffFileUploader.this, duration, this.request);
                    finishUpload();
                }
            } catch (IOException e) {
                handleUploadError(e);
            } finally {
                // Always runs, including after the early returns; closeStreams itself skips
                // cleanup while a retry or reconnect owns the socket.
                closeStreams(socketOut, outputStream, inputStream, dataInputStream);
            }
        }
    }

    /**
     * Only logs the thread name and the message; it does not call the responder, so an unchecked
     * exception in a task produces no transport result.
     */
    public static final class UploadExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public final void uncaughtException(Thread uploadThread, Throwable throwable) {
            StringBuilder sb = new StringBuilder("thread:");
            sb.append(uploadThread.getName());
            sb.append("throwable: ");
            sb.append(throwable.getMessage());
            Log.e("HandoffFileUpload", sb.toString());
        }
    }
}
