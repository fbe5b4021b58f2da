/*
 * Moves a batch of files over a Channel in either direction, chosen by the type of the first
 * FileInput passed to launch. Type 0 builds a SendFileTask and posts an UploadTask on the task's
 * own handler thread. Type 1 builds a ReceiveFileTask that parses each incoming message with a
 * small state machine. Incoming bytes reach whichever task is active through onBytes, and cancel
 * and release route teardown through that task's onRelease. Both inner tasks read and advance the
 * outer fields transferredLength, fileIndex, dataChannel and transportFinished, and they report
 * start, progress and results through the HandoffFileTransport singleton.
 */
package handoff.filetransfer;

import app.handoff2.FileNameUtils;
import app.handoff2.HandoffFileTransport;
import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;
import app.handoff2.FileInput;
import app.handoff15.FileUtils;
import app.handoff16.HandoffUtils;
import channel.Channel;
import stream.ByteChannel;
import util.LogUtils;
import app.metrics.DragDropReportManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends or receives a group of files over a data channel.
 */
public final class FileDataTransportUtil extends TransferListener {
    private static final String TAG = "Handoff-FileDataTransportUtil";

    /**
     * Bytes of the batch counted as sent so far. launch and release reset it to 0, and only
     * uploadFileContent advances it, at each progress report.
     */
    public long transferredLength;

    /**
     * Index of the current file, shared by both tasks. launch does not reset it. The receiver
     * zeroes it when a batch header arrives, and the sender advances it after each file it sends.
     */
    public int fileIndex = 0;

    /**
     * Volatile so that the null written by release on one thread is seen by the send and receive
     * threads that check it before each write.
     */
    public volatile Channel dataChannel;

    /**
     * Set once every file has been sent or received. cancel checks it so that a finished transfer
     * does not also report an error.
     */
    public boolean transportFinished = false;

    /**
     * The task chosen by launch. It stays null until launch picks a direction, and onBytes, cancel
     * and release forward to it.
     */
    public TransportCallback transferCallback;

    public HandoffFileTransport callbackSender = HandoffFileTransport.getInstance();

    /**
     * onData receives each incoming message, onError reports a failure code, and onRelease stops
     * the task's thread and frees whatever it still holds.
     */
    public interface TransportCallback {
        void onData(byte[] data);
        void onError(int errorCode);
        void onRelease();
    }

    /**
     * kind is kept by the superclass and used later as the key for removeTransport, and as the
     * value that getDestFileName checks against 7 and 8.
     */
    public FileDataTransportUtil (int kind, Channel dataChannel, Context context) {
        super(kind, context);
        this.dataChannel = dataChannel;
        transportFinished = false;
    }

    @Override
    public void cancel() {
        LogUtils.logInfo(TAG, "cancelRunningTransportRequest.");
        if (!transportFinished && transferCallback != null) {
            transferCallback.onError(-1);
        }
        release();
    }

    @Override
    public void launch(FileInput[] transportInputs) {
        LogUtils.logInfo(TAG, "startTransportFile. enter ");
        // A null or empty array is reported through notifyResult with code -2, and nothing else is
        // set up.
        if (transportInputs == null || transportInputs.length <= 0) {
            Log.e(TAG, "startTransportFile. inputs error");
            callbackSender.notifyResult(4, -2, null,
                    null, 0);
            return;
        }
        transferredLength = 0;
        List<File> files = new ArrayList<>();
        List<String> filePathList = new ArrayList<>();
        for (int i = 0; i < transportInputs.length; i++) {
            // Null entries are skipped, so the list closes up around them. For example, inputs [a,
            // null, b] give filePaths [a, b].
            if (transportInputs[i] == null) {
                Log.e(TAG, "inputs i: " + i + " is error.");
                continue;
            }
            String filePath = transportInputs[i].path;
            filePathList.add(filePath);
            files.add(new File(filePath));
        }
        String[] filePaths = filePathList.stream().toArray(String[]::new);
        // The list is empty only when every entry was null.
        if (files.size() <= 0) {
            Log.e(TAG, "startTransportFile. getFiles error");
            callbackSender.notifyResult(4, -2, null,
                    null, 0);
            return;
        }
        // Only the first entry decides the direction and supplies extraInfo. The remaining entries
        // contribute only their paths.
        FileInput transferInfo = transportInputs[0];
        int mTransportDirection = transferInfo.type;
        if (mTransportDirection == 0) {
            // Without a channel the send is abandoned with no result reported.
            if (dataChannel == null) {
                return;
            }
            long totalLength = 0;
            // If extraInfo does not parse or has no "totalLength", the value stays 0. The progress
            // ratio in uploadFileContent then divides by zero as a double and yields Infinity, so
            // a report is gated only by the 500 ms check.
            try {
                JSONObject jsonObject = new JSONObject(transferInfo.extraInfo);
                totalLength = jsonObject.getLong("totalLength");
            } catch (JSONException e) {
                Log.e(TAG, SinkLogHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("judgeUploadType JSONException: ")));
            }
            SendFileTask sendFileTask = new SendFileTask(totalLength, filePaths, transferInfo, kind, context);
            // The task is installed before the upload is posted, so an "ACK" that arrives during
            // the first batch is routed to it.
            transferCallback = sendFileTask;
            if (sendFileTask.sendHandler == null) {
                Log.e(TAG, "mSendFileHandler is null");
            } else {
                // Posted on the send thread, so the upload does not run on the caller's thread. If
                // the looper was unavailable, nothing is sent and only a log line records it.
                sendFileTask.sendHandler.post(new UploadTask(sendFileTask, 0));
            }
        } else if (mTransportDirection == 1) {
            // Nothing is sent here. The task's thread is already running, and it waits for the
            // batch header to arrive through onBytes.
            transferCallback = new ReceiveFileTask(transportInputs, filePaths);
        } else {
            Log.e(TAG, "startTransportFile mTransportDirection is invalid !!!");
        }
    }

    @Override
    public void onBytes(byte[] data) {
        // Bytes that arrive before launch has chosen a task are dropped.
        if (transferCallback != null) {
            transferCallback.onData(data);
        }
    }

    /**
     * Safe to call more than once: the channel is closed only while it is non-null.
     * transferCallback is not cleared, so later onBytes calls still reach the released task.
     */
    public void release() {
        transferredLength = 0;
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }
        if (transferCallback != null) {
            transferCallback.onRelease();
        }
    }

    /**
     * Closing the buffered stream flushes its remaining bytes into fos before fos is closed. The
     * single catch means an IOException from the first close skips the second.
     */
    private static void closeStreams(BufferedOutputStream bos, FileOutputStream fos) {
        try {
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close stream IOException");
        }
    }

    /**
     * Splits on backslashes if the path contains any, otherwise on slashes, and keeps the last
     * segment. For example, "C:\docs\a.txt" gives "a.txt" and "/x/y/b.png" gives "b.png". A path
     * of only "/" splits into an empty array and yields an empty Optional.
     */
    private Optional<String> getFileNameFromPath(String remoteFilePath) {
        String[] pathParts;
        if (remoteFilePath.contains("\\")) {
            pathParts = remoteFilePath.split("\\\\");
        } else {
            pathParts = remoteFilePath.split("/");
        }
        if (pathParts.length <= 0) {
            Log.e(TAG, "getFileNameFromPath. remoteFilePath is error");
            return Optional.empty();
        }
        return Optional.of(pathParts[pathParts.length - 1]);
    }

    /**
     * Rejects the request if the external storage path cannot be resolved or is longer than 1024
     * characters, or if the name is longer than 8192 characters. It also rejects anything other
     * than direction 1 with kind 7 or 8. Otherwise the result is destDir followed directly by
     * fileName, with no separator added, so "/sdcard/Download/" plus "a.txt" gives
     * "/sdcard/Download/a.txt".
     */
    private Optional<String> getDestFileName(int direction, String destDir, String fileName) {
        boolean isEnvPathInvalid;
        try {
            if (Environment.getExternalStorageDirectory().getCanonicalPath().length() <= 1024) {
                isEnvPathInvalid = false;
            } else {
                Log.e(TAG, "getDestFileName envPath is invalid");
                isEnvPathInvalid = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "getDestFileName exception occured");
            isEnvPathInvalid = true;
        }
        if (isEnvPathInvalid || fileName.length() > 8192) {
            Log.e(TAG, "getDestFileName file name is invalid");
            return Optional.empty();
        }
        // only downloads for transports 7 and 8 are stored
        if (direction != 1 || (kind != 7 && kind != 8)) {
            Log.e(TAG, "getDestFileName not support business type");
            return Optional.empty();
        }
        // 10 is only the initial capacity; the builder grows as needed.
        StringBuilder pathBuilder = new StringBuilder(10);
        pathBuilder.append(destDir);
        // Taken before the name is appended, so dirPath holds the directory alone for the
        // CollaborationUtils.checkFilePath check.
        String dirPath = pathBuilder.toString();
        String destPath = pathBuilder.append(fileName).toString();
        if (!CollaborationUtils.checkFilePath(dirPath, destPath)) {
            Log.e(TAG, "getDestFileName file path is illegal");
            return Optional.empty();
        }
        return Optional.of(destPath);
    }

    /**
     * Receives a batch as a sequence of messages, using state to decide how to read the next one.
     * State 0 reads the batch header, state 1 reads one file's header and creates the file, and
     * state 2 writes file content until the file's length is reached, then returns to state 1.
     * Each message restarts a 30 s timeout on the receive thread, and any failure reports an
     * error, removes the transport and releases.
     */
    public final class ReceiveFileTask implements TransportCallback {
        public final FileDataTransportUtil outer = FileDataTransportUtil.this;

        public FileInput[] transferInfos;

        /**
         * Number of files announced in the batch header.
         */
        public int fileNum;

        /**
         * Byte count announced for the whole batch in the header.
         */
        public long totalLength;

        /**
         * Length announced for the current file in its header.
         */
        public long fileLength;

        /**
         * Bytes written to the current file so far. It is reset for each file header.
         */
        public long writtenLength = 0;

        /**
         * Bytes written across the whole batch. It is compared with totalLength to detect the end
         * of the batch.
         */
        public long receivedTotal = 0;

        /**
         * 0 expects a batch header, 1 expects a file header, and 2 expects file content. onRelease
         * and failTransfer close the streams only in state 2.
         */
        public int state = 0;

        public BufferedOutputStream bos;

        public FileOutputStream fos;

        public HandlerThread receiveThread;

        public ReceiveHandler receiveHandler;

        public FileInput transferInfo;

        public String[] filePaths;

        /**
         * Canonical path of the file being written, passed along when that file completes.
         */
        public String fileStoragePathToNotify;

        public long startTime;

        /**
         * getLooper waits until the new thread has prepared its looper, so the handler exists
         * before any message can arrive. The timeout is not armed until the first message.
         */
        public ReceiveFileTask(FileInput[] transferInfos, String[] filePaths) {
            this.transferInfos = transferInfos;
            this.transferInfo = transferInfos[0];
            this.filePaths = filePaths;
            receiveThread = new HandlerThread("ReceiveFileHandlerThread");
            receiveThread.start();
            if (receiveThread.getLooper() != null) {
                receiveHandler = new ReceiveHandler(receiveThread.getLooper());
            }
        }

        @Override
        public void onError(int errorCode) {
            // Reports through notifyResult with type 5, where the sender side uses 4.
            callbackSender.notifyResult(5, -1, null,
                    transferInfo.callback, transferInfo.type);
        }

        /**
         * Runs on receiveThread, so a timeout failure runs there rather than on the thread that
         * delivers onData.
         */
        public final class ReceiveHandler extends Handler {
            public ReceiveHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    Log.e(TAG, "handleMessage ERROR! msg is null");
                    return;
                }
                switch (msg.what) {
                    // Message 1 is sent only by onData, 30 s after the latest message.
                    case 1:
                        // receive timed out
                        failTransfer(-8);
                        break;
                    default:
                        Log.w(TAG, "invalid msg");
                        break;
                }
            }
        }

        @Override
        public void onRelease() {
            if (receiveHandler != null) {
                receiveHandler.removeMessages(1);
            }
            if (state == 2) {
                closeStreams(bos, fos);
            }
            if (receiveThread != null) {
                receiveThread.quitSafely();
                receiveThread = null;
            }
            receiveHandler = null;
        }

        @Override
        public void onData(byte[] data) {
            // Restarts the timeout on every accepted message, whatever the state.
            if (data == null || transferInfos == null || callbackSender == null) {
                Log.e(TAG, "file receive parameters null");
                return;
            }
            // restart the receive timeout
            if (receiveHandler != null) {
                receiveHandler.removeMessages(1);
                // Fires failTransfer(-8) if no further message arrives within 30 s of this one.
                receiveHandler.sendEmptyMessageDelayed(1, 30000L);
            }
            // The batch header is 12 bytes: an int file count at offset 0 and a long total length
            // at offset 4.
            if (state == 0) {
                LogUtils.logInfo(TAG, "receive file num and size enter");
                callbackSender.notifyStart(transferInfos[0]);
                // read file num
                fileNum = HandoffUtils.readInt(data, 0);
                // read file total size
                totalLength = HandoffUtils.readLong(data, 4);
                // Only a negative total is rejected. A total of 0 is accepted.
                if (totalLength < 0) {
                    Log.e(TAG, "read total length error totalLength: " + totalLength);
                    failTransfer(-2);
                } else {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("downloadFile start. totalLength:").append(totalLength)
                            .append(", fileNum:"), fileNum, TAG);
                    receivedTotal = 0;
                    fileIndex = 0;
                    state = 1;
                }
                // Marks the start of the batch for the duration reported when all files are done.
                startTime = SystemClock.elapsedRealtime();
            } else if (state == 1) {
                LogUtils.logInfo(TAG, "receive FileName enter");
                // The file header is an 8-byte length followed by the sender's path in UTF-8. A
                // 13-byte message, for example, carries a 5-byte path.
                fileLength = HandoffUtils.readLong(data, 0);
                String remoteFilePath = new String(data, 8, data.length - 8, StandardCharsets.UTF_8);
                String fileName;
                writtenLength = 0;
                // A path that yields no last segment reaches blockBigFileName as null, and a null
                // result fails the transfer with -2.
                fileName = FileNameUtils.blockBigFileName(getFileNameFromPath(remoteFilePath).orElse(null));
                if (fileName == null) {
                    Log.e(TAG, "fileName is null !");
                    failTransfer(-2);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                // Every file in the batch is stored under the first entry's type and the first
                // path, which serves as the destination directory.
                String destFileName = getDestFileName(transferInfos[0].type, filePaths[0], fileName)
                        .orElse(null);
                if (destFileName == null) {
                    Log.e(TAG, "destFileName is null !");
                    failTransfer(-2);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                // A name ending in a separator would name a directory rather than a file, so it
                // fails with -4.
                if (destFileName.endsWith(File.separator)) {
                    Log.e(TAG, "downloadFile. create file failed, file can't be a dir!");
                    failTransfer(-4);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                File fileToDownload = new File(destFileName);
                File parentPathFile = fileToDownload.getParentFile();
                if (parentPathFile == null) {
                    Log.e(TAG, "downloadFile. create parent dir failed,parentFile is null !");
                    failTransfer(-4);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                if (!parentPathFile.exists()) {
                    Log.e(TAG, "downloadFile. parent dir is not existed, ready to create! ");
                    boolean mkParentDirSuccess = parentPathFile.mkdirs();
                    if (!mkParentDirSuccess) {
                        Log.e(TAG, "downloadFile. create parent dir failed!");
                        failTransfer(-4);
                        LogUtils.logInfo(TAG, "onReceiveData end");
                        return;
                    }
                }
                // An existing file is replaced. If it cannot be deleted, renameFileIfExists
                // supplies another File, which may be null and is checked next.
                if (fileToDownload.exists()) {
                    boolean deleteSuccess = fileToDownload.delete();
                    if (!deleteSuccess) {
                        LogUtils.logInfo(TAG, "downloadFile. fileToDownload is existed, renameFile.");
                        fileToDownload = FileNameUtils.renameFileIfExists(fileToDownload);
                    }
                }
                boolean createFileSuccess = false;
                if (fileToDownload == null) {
                    Log.e(TAG, "create file. file is null");
                } else {
                    try {
                        // createNewFile returns false if a file with that name already exists at
                        // this point.
                        if (fileToDownload.createNewFile()) {
                            createFileSuccess = true;
                        } else {
                            Log.e(TAG, "create file fail!");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("create file fail!")));
                    }
                }
                if (!createFileSuccess) {
                    failTransfer(-4);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                try {
                    if (fileToDownload == null) {
                        Log.e(TAG, "download fileToDownload is null !");
                        createFileSuccess = false;
                    } else {
                        // The same canonical path is both the notified location and the stream
                        // target.
                        fileStoragePathToNotify = fileToDownload.getCanonicalPath();
                        LogUtils.logInfo(TAG, "fileStoragePathToNotify=" + fileStoragePathToNotify);
                        fos = new FileOutputStream(fileToDownload.getCanonicalPath());
                        bos = new BufferedOutputStream(fos);
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Create file IOException");
                    createFileSuccess = false;
                }
                if (!createFileSuccess) {
                    failTransfer(-4);
                    LogUtils.logInfo(TAG, "onReceiveData end");
                    return;
                }
                // checkFileDone is called at once so that a zero-length file completes here.
                // writtenLength 0 >= fileLength 0 sends the state straight back to 1 without any
                // content message.
                state = 2;
                checkFileDone();
            } else if (state == 2) {
                long leftReceivedLength;
                boolean writeSuccess = false;
                // A file under 1 MiB (1048576 bytes) is expected in a single message of at least
                // fileLength bytes. For example, fileLength 300000 writes the first 300000 bytes,
                // and a shorter message fails with -4 in writeData.
                if (fileLength < 1048576L) {
                    // the whole file fits into one message
                    leftReceivedLength = fileLength;
                    if (!writeData(data, (int) leftReceivedLength)) {
                        failTransfer(-4);
                        Log.e(TAG, "download file fail");
                        LogUtils.logInfo(TAG, "onReceiveData end");
                        return;
                    }
                } else {
                    // the file spans several messages
                    leftReceivedLength = fileLength - writtenLength;
                    // last part of the file
                    if (leftReceivedLength > 0
                            && leftReceivedLength < 1048576L) {
                        if (!writeData(data, (int) leftReceivedLength)) {
                            failTransfer(-4);
                            Log.e(TAG, "download file fail");
                            LogUtils.logInfo(TAG, "onReceiveData end");
                            return;
                        }
                    } else {
                        // write the whole message
                        writeSuccess = writeData(data, data.length);
                        if (!writeSuccess) {
                            failTransfer(-4);
                            Log.e(TAG, "download file fail");
                            LogUtils.logInfo(TAG, "onReceiveData end");
                            return;
                        }
                    }
                }
                // report progress
                FileInput fileInfo = transferInfos[0];
                // Captured before checkFileDone advances fileIndex, so the posted progress refers
                // to the file that was just written.
                int fileCount = fileIndex;
                if (receiveHandler != null) {
                    // notify in sub thread
                    receiveHandler.post(new SingleSuccessTask(this, fileInfo,
                        totalLength, receivedTotal, filePaths.length, fileCount));
                }
                checkFileDone();
            } else {
                Log.e(TAG, "onReceiveData bad protocol.");
            }
            LogUtils.logInfo(TAG, "onReceiveData end");
        }

        /**
         * Rejects a null buffer, a missing stream, and a length below 0 or above the buffer size;
         * a length of 0 is accepted. Both counters advance only after the write succeeds.
         */
        public boolean writeData(byte[] data, int length) {
            try {
                if (data == null || bos == null) {
                    Log.e(TAG, "bos == 0");
                    return false;
                }
                if (length < 0 || length > data.length) {
                    Log.e(TAG, "write length does not match received data");
                    return false;
                }
                // write the received data into the file
                bos.write(data, 0, length);
                writtenLength += length;
                receivedTotal += length;
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Create file IOException");
                return false;
            }
        }

        public void checkFileDone() {
            // Applies once the current file has all its bytes; the batch-end check below is
            // separate.
            if (writtenLength >= fileLength && transferInfo != null) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                        "receive one file is "), fileIndex, TAG);
                // Copied into locals because the next file header overwrites bos and fos. The
                // lambda must close this file's streams, not the next one's.
                BufferedOutputStream tmpBos = bos;
                FileOutputStream tmpFos = fos;
                // close stream in sub thread
                if (receiveHandler != null) {
                    receiveHandler.post(() -> closeStreams(tmpBos, tmpFos));
                }
                // notify that one file was received
                if (receiveHandler != null) {
                    receiveHandler.post(new FailureTask(this, fileStoragePathToNotify,
                            fileNum, transferInfo.callback,
                            fileIndex, fileLength));
                }
                // Advanced after the per-file task is posted, so that task carries the index
                // before the increment.
                fileIndex++;
                // end single file
                state = 1;
                // ack every 10 files so the sender goes on
                if (dataChannel != null && fileIndex % 10 == 0) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                            "send next ack fileIndex."), fileIndex, TAG);
                    // Sends the three UTF-8 bytes "ACK" after files 10, 20, 30 and so on.
                    // SendFileTask.onData answers an exact "ACK" by posting the next UploadTask.
                    dataChannel.read(HandoffUtils.stringToUtf8Bytes("ACK"));
                }
            }
            // total length and total file num are reached.
            if (fileIndex >= fileNum && receivedTotal >= totalLength && transferInfo != null) {
                state = 0;
                LogUtils.logInfo(TAG, "receive all files done.");
                long handleTime = SystemClock.elapsedRealtime() - startTime;
                DragDropReportManager.getInstance()
                        .setTransferFileMsg(fileNum, totalLength, handleTime);
                // notify that all files were received
                String handleSuccessPath = transferInfos[0].path;
                int transferDirection = transferInfo.type;
                FileTransferCallback callback = transferInfo.callback;
                long fileTotalSize = totalLength;
                // Set before release so that a later cancel does not report an error for a
                // completed batch.
                transportFinished = true;
                if (receiveHandler != null) {
                    // notify in sub thread
                    receiveHandler.post(new StartTask(this, handleSuccessPath,
                            transferDirection, callback, fileTotalSize));
                }
                callbackSender.removeTransport(kind);
                // release quits the thread with quitSafely, so the StartTask posted above still
                // runs.
                release();
            }
        }

        /**
         * May run on the thread that delivers onData or on the receive thread after a timeout. The
         * streams are closed only when a file is open, and state returns to 0 before release.
         */
        public void failTransfer(int errorCode) {
            callbackSender.notifyResult(5, errorCode,
                    null, transferInfo.callback, transferInfo.type);
            if (state == 2) {
                closeStreams(bos, fos);
            }
            state = 0;
            callbackSender.removeTransport(kind);
            release();
        }
    }

    /**
     * Sends files in batches on its own handler thread, driven by UploadTask posts. The first task
     * is posted by launch, and each exact "ACK" from the receiver posts another. Files are read
     * through the content resolver from uris, starting at the shared fileIndex. Each file goes out
     * as a header message followed by 1 MiB content messages, the layout ReceiveFileTask parses in
     * states 1 and 2.
     */
    public final class SendFileTask implements TransportCallback {
        public final FileDataTransportUtil outer = FileDataTransportUtil.this;

        /**
         * Batch size taken from extraInfo, used as the denominator for progress and for the final
         * speed.
         */
        public long totalLength;

        public String[] filePaths;

        public FileInput transferInfo;

        /**
         * Holds the kind value passed in by launch, which is the outer kind, so removeTransport
         * targets the same transport.
         */
        public int kind;

        public Context context;

        public Uri[] uris;

        public HandlerThread sendThread;

        public Handler sendHandler;

        public long startTime;

        /**
         * Same thread pattern as the receiver: the handler stays null only if the looper is
         * unavailable, and launch checks for that.
         */
        public SendFileTask(long totalLength, String[] filePaths, FileInput transferInfo,
                             int kind, Context context) {
            this.totalLength = totalLength;
            this.filePaths = filePaths;
            this.transferInfo = transferInfo;
            this.kind = kind;
            this.context = context;
            sendThread = new HandlerThread("SendFileHandlerThread");
            sendThread.start();
            if (sendThread.getLooper() != null) {
                sendHandler = new Handler(sendThread.getLooper());
            }
        }

        @Override
        public void onError(int errorCode) {
            // Unlike the receiver, this report forwards the given error code and the first input's
            // path.
            callbackSender.notifyResult(4, errorCode,
                    transferInfo.path, transferInfo.callback, transferInfo.type);
        }

        @Override
        public void onRelease() {
            if (sendThread != null) {
                sendThread.quitSafely();
                sendThread = null;
            }
            sendHandler = null;
        }

        @Override
        public void onData(byte[] data) {
            // The whole message must decode to exactly "ACK". Any other bytes, or an ACK after
            // release has cleared sendHandler, are ignored.
            String receiveData = new String(data, StandardCharsets.UTF_8);
            if (sendHandler != null && "ACK".equals(receiveData)) {
                LogUtils.logInfo(TAG, "receive send file ack");
                sendHandler.post(new UploadTask(this, 1));
            }
        }

        public void failTransfer(int errorCode) {
            // Reports, removes the transport and releases. Callers only need to return afterwards.
            onError(errorCode);
            callbackSender.removeTransport(kind);
            release();
        }

        /**
         * An empty file sends no content and counts as success. A false return means failTransfer
         * has already run.
         */
        public boolean uploadFileContent(FileInputStream fileInputStream, long totalLen)
                throws IOException {
            if (totalLen <= 0) {
                LogUtils.logInfo(TAG, "uploadFileContent totalLen = 0!");
                return true;
            }
            long curLen = 0; // bytes of this file sent so far
            int read;
            long finish = 0; // bytes sent since the last progress report
            long singleStartTime = SystemClock.elapsedRealtime();
            byte[] buffer = new byte[1048576];
            read = fileInputStream.read(buffer);
            while (read != -1) {
                // Each 1 MiB buffer goes to the channel's read method, and any non-zero return is
                // treated as failure with -1.
                if (dataChannel == null || dataChannel.read(buffer) != 0) {
                    failTransfer(-1);
                    return false;
                }
                curLen += read;
                finish += read;
                long singleEndTime = SystemClock.elapsedRealtime();
                long time = singleEndTime - singleStartTime;
                // Evaluated as a || (b && c): report when this file is complete, or when at least
                // 1% of the batch has been sent since the last report and at least 500 ms have
                // passed. For example, 1 MiB of a 100 MiB batch is about 1.05%, so it reports once
                // 500 ms have elapsed.
                if (curLen == totalLen || ((double) finish / totalLength) >= 0.01
                        && time >= 500) {
                    int curIndex = fileIndex;
                    // Advanced only at reports, so the bytes are all counted once the reads add up
                    // to the size measured in sendFiles.
                    transferredLength += finish;
                    callbackSender.notifyProgress(transferInfo,
                        totalLength, transferredLength, filePaths.length, curIndex);
                    singleStartTime = SystemClock.elapsedRealtime();
                    finish = 0;
                }
                read = fileInputStream.read(buffer);
            }
            return true;
        }

        /**
         * Sends up to fileNumBatch files, continuing from the shared fileIndex, and returns early
         * once fileIndex reaches uris.length. An IOException, or a null uri, stream or channel,
         * fails the whole transfer.
         */
        public void sendFiles(int fileNumBatch) {
            // send each file
            TextHelper.logDebugStringInt("send file num is: ", fileNumBatch, TAG);
            for (int i = 0; i < fileNumBatch; i++) {
                if (fileIndex < uris.length) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                            "send fileIndex: "), fileIndex, TAG);
                    if (uris[fileIndex] == null) {
                        failTransfer(-2);
                        return;
                    }
                    String fileName = FileUtils.getFileName(context, uris[fileIndex]);
                    try (InputStream inputStream = context.getContentResolver()
                        .openInputStream(uris[fileIndex]);
                            FileInputStream fileInputStream = (FileInputStream) inputStream) {
                        if (fileInputStream == null) {
                            failTransfer(-1);
                            return;
                        }
                        // Measured before sending, so the header and the completion check in
                        // uploadFileContent both use this size.
                        long totalLen = fileInputStream.getChannel().size();
                        if (dataChannel == null) {
                            failTransfer(-1);
                            return;
                        }
                        ByteChannel channel = dataChannel;
                        // header: file length followed by the file name
                        byte[] fileNameBytes = HandoffUtils.stringToUtf8Bytes(fileName);
                        // The header is an 8-byte length followed by the UTF-8 name, so "a.txt"
                        // gives 13 bytes. ByteBuffer writes the long big-endian by default.
                        ByteBuffer header = ByteBuffer.allocate(fileNameBytes.length + 8);
                        header.putLong(totalLen);
                        header.put(fileNameBytes);
                        if (channel.read(header.array()) != 0) {
                            failTransfer(-1);
                            return;
                        }
                        if (!uploadFileContent(fileInputStream, totalLen)) {
                            return;
                        }
                        // report the sent file
                        callbackSender.notifySingleSuccess(filePaths[fileIndex],
                                filePaths.length, transferInfo.callback, fileIndex, totalLen);
                    } catch (IOException ex) {
                        failTransfer(-1);
                        return;
                    }
                    // the last file was sent: report the whole upload
                    if (fileIndex == uris.length - 1) {
                        long endTime = SystemClock.elapsedRealtime();
                        long duration = endTime - startTime;
                        // A zero duration skips the speed log, which would otherwise divide by
                        // zero.
                        if (duration == 0) {
                            Log.e(TAG, "sendFileContent error duration = 0");
                        } else {
                            // MiB per second. For example, 104857600 bytes in 10000 ms gives 100 /
                            // 10.0 = 10.0.
                            double aveSpeed = (totalLength / 1048576.0 / (duration / 1000.0));
                            TextHelper.logDebugBuilderLong(TextHelper.startBuilder(
                                    "upload end. totalFileLength: ").append(totalLength)
                                    .append(", aveSpeed：").append(aveSpeed)
                                    .append(", duration: "), duration, TAG);
                        }
                        transportFinished = true;
                        // notify upload success
                        callbackSender.notifySuccess(transferInfo.path,
                            transferInfo.type, transferInfo.callback, totalLength);
                        callbackSender.removeTransport(kind);
                        // Stops the send thread directly rather than through release, so
                        // dataChannel is not closed here.
                        if (sendThread != null) {
                            sendThread.quitSafely();
                            sendThread = null;
                        }
                        sendHandler = null;
                    }
                    // Also advanced after the last file, leaving fileIndex equal to uris.length so
                    // that any later batch returns at once.
                    fileIndex++;
                } else {
                    return;
                }
            }
        }
    }
}
