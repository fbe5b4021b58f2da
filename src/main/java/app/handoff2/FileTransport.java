/*
 * Moves a batch of files over a Channel in one direction, chosen by the type of the first
 * FileInput given to launch: type 0 sends on a pooled worker thread through SendFileTask, and type
 * 1 receives through FileReceiver, fed one packet at a time by onBytes. Both ends use the same
 * framing. A 14-byte batch header carries 0x01, the file count as an int, 0x02 and the total
 * length as a long. Each file then has a 0x10 name-length packet, its UTF-8 name, a 0x11 packet
 * with its length, and its content packets. Progress, per-file success and the final result go to
 * the FileTransportManager singleton. Each final success and each notifyFail first claims the
 * shared notified flag, so only the first of them is reported.
 */
package app.handoff2;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import channel.Channel;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import app.handoff16.HandoffUtils;
import app.device.TransferThreadPoolManager;
import handoff.filetransfer.StringArrayFactory;
import handoff.filetransfer.TransferListener;
import util.LogUtils;
import app.metrics.DragDropReportManager;
import app.handoff15.FileUtils;

/**
 * Each instance handles one transfer. The inherited kind acts both as the business type checked in
 * getDestFileName and as the key given to removeTransport when the transfer ends.
 */
public final class FileTransport extends TransferListener {
    /**
     * Sum of bytes already reported in send progress, across all files of the batch. Both launch
     * and cancel reset it to 0.
     */
    public long bytesTransferred;
    /**
     * Set by the first guarded final report, success or failure, from either direction. Nothing
     * here clears it, so after one such report every later success or failure call only logs.
     */
    public final AtomicBoolean notified = new AtomicBoolean(false);
    public SendFileTask sendTask;
    public FileReceiver receiver;
    /**
     * Bytes read from a file for each content packet on the send side. 1048576 is 1 MiB, so a 2.5
     * MiB file is usually sent as 1 MiB, 1 MiB and 0.5 MiB packets.
     */
    public int bufferSize = 1048576;
    /**
     * Stays -1 until launch copies the first input's type into it. onDone uses it to choose whose
     * notifyFail to call.
     */
    public int transportType = -1;
    public FileTransportManager callback = FileTransportManager.getInstance();
    /**
     * Volatile, so the send thread sees a null written by cancel. The sender checks it before each
     * write and treats null as a failed send.
     */
    public volatile Channel session;

    /**
     * Sets the read size per content packet on the send side.
     */
    public final void setTransferBufferSize(int size) {
        // The send array is sized from this value when each file's content send begins.
        this.bufferSize = size;
    }

    /**
     * Nulling the session makes a running send fail with -1 on its next packet. notified is not
     * touched, so a transfer that has not reported yet can still report one failure.
     */
    @Override
    public final void cancel() {
        // Also closes the receiver's output streams of a file still being written.
        bytesTransferred = 0L;
        if (session != null) {
            session.close();
            session = null;
        }
        if (receiver != null) {
            LogUtils.logInfo("Handoff-FileDataTransportUtil", "ReceiveFileBufferCallback deInit");
            receiver.closeStreams();
            // quitSafely drops the pending delayed timeout message. Nulling handler keeps later
            // onBytes calls from rearming it.
            if (receiver.thread != null) {
                receiver.thread.quitSafely();
                receiver.thread = null;
            }
            receiver.handler = null;
        }
    }

    /**
     * With a null channel, a send launch creates no task.
     */
    public FileTransport(int id, Channel channel, Context ctx) {
        super(id, ctx);
        session = channel;
    }

    /**
     * Only downloads (direction 1) of transports 7 and 8 are stored. destDir must already end
     * with a separator; an over-long storage path or name, or a path leaving destDir, gives none.
     */
    public final Optional<String> getDestFileName(int direction, String destDir, String fileName) {
        // The storage root is canonicalised on every call, and a failure to do so counts as
        // invalid.
        boolean isEnvPathInvalid;
        try {
            isEnvPathInvalid = Environment.getExternalStorageDirectory().getCanonicalPath().length() > 1024;
        } catch (IOException e) {
            Log.e("Handoff-FileDataTransportUtil", "getDestFileName exception occured");
            isEnvPathInvalid = true;
        }
        if (isEnvPathInvalid || fileName.length() > 8192) {
            Log.e("Handoff-FileDataTransportUtil", "getDestFileName file name is invalid");
            return Optional.empty();
        }
        // The only caller passes the first input's type, and launch creates a receiver only when
        // that type is 1.
        if (direction != 1 || (kind != 7 && kind != 8)) {
            Log.e("Handoff-FileDataTransportUtil", "getDestFileName not support business type");
            return Optional.empty();
        }
        // This is plain concatenation, e.g. destDir "/sdcard/Download/" and name "a.txt" give
        // "/sdcard/Download/a.txt".
        String destPath = destDir + fileName;
        if (!CollaborationUtils.checkFilePath(destDir, destPath)) {
            Log.e("Handoff-FileDataTransportUtil", "getDestFileName file path is illegal");
            return Optional.empty();
        }
        return Optional.of(destPath);
    }

    @Override
    public final void onBytes(byte[] data) {
        // Packets that arrive before a receive launch, or on a sending transport, are dropped
        // without a report.
        if (receiver == null) {
            return;
        }
        if (data == null || receiver.fileInfos == null || callback == null) {
            Log.e("Handoff-FileDataTransportUtil", "file receive parameters null");
            return;
        }
        // every incoming packet restarts the receive timeout
        if (receiver.handler != null) {
            receiver.handler.removeMessages(1);
            // If message 1 fires, ReceiveHandler fails the receive with -9.
            receiver.handler.sendEmptyMessageDelayed(1, 30000L);
        }

        switch (receiver.state) {
            case 0:
                // notifyStart fires for every state-0 packet, before the header is checked.
                callback.notifyStart(receiver.fileInfos[0]);
                receiver.fileInfo = receiver.fileInfos[0];
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "receive file num and size enter");
                // header: 0x01 + file count (int), 0x02 + total length (long)
                if (data.length < 1 + 4 + 1 + 8) {
                    Log.e("Handoff-FileDataTransportUtil", "readFileNumFromSession error. length: " + data.length);
                    receiver.notifyFail(-2);
                } else if (data[0] != 0x01){
                    Log.e("Handoff-FileDataTransportUtil", "readFileNumFromSession error. type: " + data[0]);
                    receiver.notifyFail(-2);
                } else {
                    // The file count sits at offset 1 and the total length at offset 6, each right
                    // after its type byte.
                    receiver.fileNum = HandoffUtils.readInt(data, 1);
                    if (data[1+4] != 0x02){
                        Log.e("Handoff-FileDataTransportUtil", "readFileTotalSizeFromSession error. type: " + data[1+4]);
                        receiver.notifyFail(-2);
                    } else {
                        receiver.totalLength = HandoffUtils.readLong(data, 2+4);
                        // A negative total is rejected, but a zero total is allowed, e.g. a batch
                        // made only of empty files.
                        if (receiver.totalLength < 0) {
                            Log.e("Handoff-FileDataTransportUtil", "read total length error totalLength: " + receiver.totalLength);
                            receiver.notifyFail(-2);
                        } else {
                            LogUtils.logDebug("Handoff-FileDataTransportUtil", "downloadFile start. totalLength:" + receiver.totalLength + ", fileNum:" + receiver.fileNum);
                            // The byte count and file index restart at 0 for the new batch.
                            receiver.totalBytesReceived = 0L;
                            receiver.fileIndex = 0;
                            receiver.state = 1;
                        }
                    }
                }
                // This is set for every state-0 packet, valid or not. State 4 measures the batch
                // duration from it.
                receiver.startTime = SystemClock.elapsedRealtime();
                break;

            case 1:
                // Only the 0x10 marker byte is checked. The name length the sender places after it
                // is not read, because the next packet is taken whole as the name.
                if (data.length < 1) {
                    Log.e("Handoff-FileDataTransportUtil", "readFileNameLengthFromSession error. length: " + data.length);
                    receiver.notifyFail(-2);
                    break;
                }
                if ((data[0]) != 0x10){
                    Log.e("Handoff-FileDataTransportUtil", "readFileNameLengthFromSession error. type: " + data[0]);
                    receiver.notifyFail(-2);
                    break;
                }
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "began to receive fileName");
                receiver.state = 2;
                break;
            case 2:
                // The whole packet is the name, since the sender sends it as its own packet right
                // after the marker.
                receiver.fileName = new String(data, 0, data.length, StandardCharsets.UTF_8);
                LogUtils.logDebug("Handoff-FileDataTransportUtil", "readFileName: fileNameStr: " + receiver.fileName);
                receiver.currentFileBytes = 0L;
                // Only the last segment of the sent path is kept, e.g. C:\docs\a.txt becomes
                // a.txt.
                receiver.fileName = getFileNameFromPath(receiver.fileName).orElse(null);
                receiver.fileName = FileNameUtils.blockBigFileName(receiver.fileName);
                // A null name after these two steps fails with -2.
                if (receiver.fileName == null) {
                    Log.e("Handoff-FileDataTransportUtil", "fileName is null !");
                    receiver.notifyFail(-2);
                    break;
                }

                boolean flag = true;
                // Every file of the batch goes under the first destination directory, with the
                // first input's type as the direction.
                String destFileNameStr = getDestFileName(receiver.fileInfos[0].type, receiver.destDirs[0], receiver.fileName).orElse(null);
                if (destFileNameStr == null) {
                    Log.e("Handoff-FileDataTransportUtil", "destFileName is null !");
                    receiver.notifyFail(-2);
                    break;
                }
                if (destFileNameStr.endsWith(File.separator)) {
                    Log.e("Handoff-FileDataTransportUtil", "downloadFile. create file failed, file can't be a dir!");
                    receiver.notifyFail(-4);
                    break;
                }

                File fileToDownload = new File(destFileNameStr);
                File parentFile = fileToDownload.getParentFile();
                // getParentFile returns null only when the path has no parent component.
                if(parentFile==null){
                    Log.e("Handoff-FileDataTransportUtil", "downloadFile. create parent dir failed,parentFile is null !");
                    receiver.notifyFail(-4);
                    break;
                }
                if (!parentFile.exists()) {
                    Log.e("Handoff-FileDataTransportUtil", "downloadFile. parent dir is not existed, ready to create! ");
                    if (!parentFile.mkdirs()) {
                        Log.e("Handoff-FileDataTransportUtil", "downloadFile. create parent dir failed!");
                        receiver.notifyFail(-4);
                        break;
                    }
                }


                // An existing file is replaced. A new name is chosen by renameFileIfExists only
                // when deleting the old file fails.
                if (fileToDownload.exists() && !fileToDownload.delete()) {
                    LogUtils.logInfo("Handoff-FileDataTransportUtil", "downloadFile. fileToDownload is existed, renameFile.");
                    fileToDownload = FileNameUtils.renameFileIfExists(fileToDownload);
                }
                // createFile fails when the path already exists or cannot be created, and both
                // cases lead to -4 below.
                if (!createFile(fileToDownload)) {
                    flag = false;
                }
                if (flag) {
                    try {
                        if (fileToDownload == null) {
                            Log.e("Handoff-FileDataTransportUtil", "download fileToDownload is null !");
                            flag = false;
                        } else {
                            // This canonical path is what notifySingleSuccess reports for the
                            // file.
                            receiver.fileStoragePathToNotify = fileToDownload.getCanonicalPath();
                            LogUtils.logInfo("Handoff-FileDataTransportUtil", "fileStoragePathToNotify=" + receiver.fileStoragePathToNotify);
                            // Both streams stay open across content packets. closeStreams closes
                            // them when the file completes or the transfer fails or is cancelled.
                            receiver.fileOutputStream = new FileOutputStream(fileToDownload.getCanonicalPath());
                            receiver.bufferedOutputStream = new BufferedOutputStream(receiver.fileOutputStream);
                        }
                    } catch (IOException e) {
                        Log.e("Handoff-FileDataTransportUtil", "Create file IOException");
                        flag = false;
                    }
                }

                if (!flag){
                    receiver.notifyFail(-4);
                    break;
                }

                receiver.state = 3;
                break;
            case 3:
                // The 9-byte packet is 0x11 followed by the file length as a long at offset 1.
                if (data.length < 1 + 8) {
                    Log.e("Handoff-FileDataTransportUtil", "readFileSingleSizeFromSession error. length: " + data.length);
                    receiver.notifyFail(-4);
                    break;
                }
                if (data[0] != 0x11){
                    Log.e("Handoff-FileDataTransportUtil", "readFileSingleSizeFromSession error. type: " + data[0]);
                    receiver.notifyFail(-4);
                    break;
                }
                // filesReceived counts length packets, not completed files, so it reaches fileNum
                // as soon as the last file's length is read.
                receiver.filesReceived += 1;
                receiver.singleFileLength = HandoffUtils.readLong(data, 1);
                LogUtils.logDebug("Handoff-FileDataTransportUtil", "readFileSingleSize singleFileLength : " + receiver.singleFileLength);

                receiver.state = 4;
                // an empty file has no content packets, so it is complete right away
                if(receiver.singleFileLength == 0L && receiver.fileInfo!=null){
                    receiver.closeStreams();
                    callback.notifySingleSuccess(receiver.fileStoragePathToNotify, receiver.fileNum,receiver.fileInfo.callback , receiver.fileIndex , receiver.singleFileLength);
                    receiver.fileIndex += 1;
                    receiver.state = 1;
                    // With only empty files, e.g. fileNum 2 and totalLength 0, the batch ends here
                    // after the second length packet, because no content packet will arrive to
                    // reach the check in state 4.
                    if (receiver.filesReceived == receiver.fileNum && receiver.totalBytesReceived >= receiver.totalLength) {
                        receiver.state = 0;
                        LogUtils.logInfo("Handoff-FileDataTransportUtil", "receive all files done.");
                        if (notified.getAndSet(true)) {
                            LogUtils.logInfo("Handoff-FileDataTransportUtil", "notifySuccess, already notified");
                        } else {
                            // Success reports the first input's path as the location of the batch.
                            callback.notifySuccess(receiver.fileInfos[0].path, receiver.fileInfo.type, receiver.fileInfo.callback, receiver.totalLength);
                            // cancel closes the session and stops the receive thread, and the
                            // state is already 0.
                            callback.removeTransport(kind);
                            cancel();
                        }
                    }
                }
                break;
            case 4:
                boolean resultStatus = false;
                try{
                    if (receiver.bufferedOutputStream != null){
                        // The whole packet is written to the current file. This matches the
                        // sender, whose packets each carry bytes of a single file.
                        receiver.bufferedOutputStream.write(data, 0, data.length);
                        receiver.currentFileBytes += data.length;

                        receiver.totalBytesReceived += data.length;
                        resultStatus = true;
                    }else {
                        Log.e("Handoff-FileDataTransportUtil", "bos == 0");
                    }
                }catch (IOException e) {
                    Log.e("Handoff-FileDataTransportUtil", "Create file IOException");
                }

                if (!resultStatus){
                    receiver.notifyFail(-4);
                    Log.e("Handoff-FileDataTransportUtil", "download file fail");
                    break;
                }

                // Progress is reported for every content packet, with fileIndex as the zero-based
                // index of the file being written.
                callback.notifyProgress(receiver.fileInfos[0], receiver.totalLength, receiver.totalBytesReceived, receiver.fileNum, receiver.fileIndex);
                // A file is complete once its byte count reaches the length from state 3. For
                // example, a length of 2500000 with 1 MiB packets completes on the third packet,
                // after 1048576, 2097152 and then 2500000 bytes.
                if(receiver.currentFileBytes >= receiver.singleFileLength && receiver.fileInfo!=null){
                    LogUtils.logInfo("Handoff-FileDataTransportUtil", "receive one file is " + receiver.fileIndex);
                    receiver.closeStreams();
                    callback.notifySingleSuccess(receiver.fileStoragePathToNotify, receiver.fileNum,receiver.fileInfo.callback , receiver.fileIndex , receiver.singleFileLength);
                    receiver.fileIndex += 1;
                    receiver.state = 1;
                }

                // The batch ends when the total bytes reach the header's total and every file's
                // length packet has been read.
                if (receiver.totalBytesReceived >= receiver.totalLength && receiver.fileInfo!=null) {

                    // More length packets are still expected, such as for trailing empty files, so
                    // the receiver waits for them. Those files end the batch in state 3.
                    if(receiver.fileNum!=receiver.filesReceived){
                        LogUtils.checkModuleLoggable("Handoff-FileDataTransportUtil");
                        break;
                    }

                    receiver.state = 0;
                    LogUtils.logInfo("Handoff-FileDataTransportUtil", "receive all files done.");
                    if (notified.getAndSet(true)) {
                        LogUtils.logInfo("Handoff-FileDataTransportUtil", "notifySuccess, already notified");
                    } else {
                        // The duration runs from the last state-0 packet to now, in milliseconds.
                        long duration = SystemClock.elapsedRealtime() - receiver.startTime;
                        DragDropReportManager.getInstance().setTransferFileMsg(receiver.fileNum,receiver.totalLength,duration);
                        callback.notifySuccess(receiver.fileInfos[0].path, receiver.fileInfo.type, receiver.fileInfo.callback, receiver.totalLength);
                        callback.removeTransport(kind);
                        cancel();
                    }
                }
                break;
            default:
                Log.e("Handoff-FileDataTransportUtil", "onReceiveData bad protocol.");
                break;
        }
    }




    @Override
    public final void onDone() {
        if (transportType == 0 && sendTask != null) {
            sendTask.notifyFail(-11);
            return;
        }
        if (transportType == 1 && receiver != null) {
            receiver.notifyFail(-11);
            return;
        }
        Log.e("Handoff-FileDataTransportUtil", "onTransportSessionClosed, invalid transportType");
    }

    @Override
    public final void launch(FileInput[] inputs) {
        LogUtils.logInfo("Handoff-FileDataTransportUtil", "startTransportFile. enter ");
        if (inputs == null || inputs.length <= 0) {
            Log.e("Handoff-FileDataTransportUtil", "startTransportFile. inputs error");
            // Launch-time failures report -2 directly, without going through the notified flag.
            callback.notifyResult(4, -2, null, null, 0);
            return;
        }

        bytesTransferred = 0L;
        List<String> fileNames = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < inputs.length; ++i) {
            if (inputs[i] == null) {
                Log.e("Handoff-FileDataTransportUtil", "inputs i: " + i + " is error.");
                continue;
            }
            String fileName = inputs[i].path;
            fileNames.add(fileName);
            files.add(new File(fileName));
        }

        // Only the paths of non-null inputs are kept, in input order.
        String[] fileNameStrs = fileNames.stream().toArray(StringArrayFactory.ALTERNATE);
        if (files.size() <= 0) {
            Log.e("Handoff-FileDataTransportUtil", "startTransportFile. getFiles error");
            callback.notifyResult(4, -2, null, null, 0);
            return;
        }
        FileInput firstInput = inputs[0];
        // The first input alone decides the direction. For sends it also supplies totalLength and
        // the callback data for every file.
        transportType = firstInput.type;
        if (transportType == 0) {
            if (session != null) {
                long totalLength = 0;
                try {
                    // totalLength comes from the first input's extraInfo JSON. If it cannot be
                    // parsed, the send goes ahead with 0.
                    JSONObject jsonObj = new JSONObject(firstInput.extraInfo);
                    totalLength = jsonObj.getLong("totalLength");
                } catch (JSONException e) {
                    Log.e("Handoff-FileDataTransportUtil", "judgeUploadType JSONException: " + e.getMessage());
                }
                // kind is passed as requestId, the key the task removes when it finishes or fails.
                sendTask = new SendFileTask(totalLength, fileNameStrs, firstInput, kind, context);
                TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(sendTask);
            }
        } else if (transportType == 1) {
            // The receiver only starts its timer thread here. Incoming packets then drive it
            // through onBytes.
            receiver = new FileReceiver(inputs, fileNameStrs);
        } else {
            Log.e("Handoff-FileDataTransportUtil", "startTransportFile mTransportDirection is invalid !!!");
        }
    }

    // last segment of a path sent with either Windows or Unix separators
    private Optional<String> getFileNameFromPath(String remoteFilePath) {
        if (remoteFilePath == null) {
            Log.e("Handoff-FileDataTransportUtil", "getFileNameFromPath. remoteFilePath is null");
            return Optional.empty();
        }
        String[] parts;
        // A backslash anywhere selects backslash splitting, so any forward slashes in such a path
        // stay in the name.
        if (remoteFilePath.contains("\\")) {
            parts = remoteFilePath.split("\\\\");
        } else {
            parts = remoteFilePath.split("/");
        }
        // split drops trailing empty strings, so "docs/" gives "docs" and a path made only of
        // separators gives no parts.
        if (parts.length <= 0) {
            Log.e("Handoff-FileDataTransportUtil", "getFileNameFromPath. remoteFilePath is error");
            return Optional.empty();
        }
        return Optional.of(parts[parts.length - 1]);
    }

    /**
     * Creates the file only if it does not exist yet, so an existing path counts as a failure.
     */
    private boolean createFile(File file) {
        if (file == null) {
            Log.e("Handoff-FileDataTransportUtil", "create file. file is null");
            return false;
        }
        try {
            if (file.createNewFile()) {
                return true;
            }
            Log.e("Handoff-FileDataTransportUtil", "create file fail!");
            return false;
        } catch (IOException e) {
            Log.e("Handoff-FileDataTransportUtil", "create file fail!" + e.getMessage());
            return false;
        }
    }

    /**
     * Holds the receive state machine's position and counters for one batch. It owns the output
     * streams of the file being written and runs a HandlerThread whose only task is the inactivity
     * timeout. onBytes reads and changes its fields directly.
     */
    public final class FileReceiver {
        public String fileName;
        public FileInput fileInfo;
        public FileInput[] fileInfos;
        public String[] destDirs;
        public HandlerThread thread;
        public ReceiveHandler handler;
        /**
         * Length taken from the current file's 0x11 packet.
         */
        public long singleFileLength;
        public BufferedOutputStream bufferedOutputStream;
        public FileOutputStream fileOutputStream;
        public String fileStoragePathToNotify;
        /**
         * Bytes written to the current file, reset when its name arrives.
         */
        public long currentFileBytes = 0;

        /**
         * Bytes written across the batch, compared with totalLength to end it.
         */
        public long totalBytesReceived = 0;
        /**
         * Zero-based index of the file being written, raised after each file completes.
         */
        public int fileIndex = 0;
        public int fileNum;
        public long totalLength;


        public long startTime;
        /**
         * Protocol state, 0 to 4, as stepped by onBytes.
         */
        public int state = 0;
        /**
         * Raised for each 0x11 packet.
         */
        public int filesReceived = 0;
        public FileReceiver(FileInput[] fileInfos, String[] destDirs) {
            this.fileInfos = fileInfos;
            this.destDirs = destDirs;

            thread = new HandlerThread("FileDataThread");
            thread.start();
            // The thread is started first because getLooper waits for the looper of a started
            // thread.
            handler = new ReceiveHandler(thread.getLooper());
        }

        /**
         * Closes the buffered stream first so its buffered bytes are flushed to the file stream,
         * then closes the file stream. Each field is nulled even if closing fails, so a second
         * call does nothing.
         */
        public final void closeStreams() {
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                Log.e("Handoff-FileDataTransportUtil", " closeOutputStream. finally catch exception, IOException: " + e.getMessage());
            }
            bufferedOutputStream = null;

            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e("Handoff-FileDataTransportUtil", " closeOutputStream. finally catch exception, IOException: " + e.getMessage());
            }
            fileOutputStream = null;
        }

        /**
         * Reports with 5 as the first argument and the current file's input, or the first input if
         * none is set yet. It then releases the streams, resets the state, removes the transport
         * and stops the timer thread. It can run on the timer thread when the timeout fires.
         */
        public final void notifyFail(int errCode) {
            if (notified.getAndSet(true)) {
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "notifyFail, already notified");
                return;
            }
            FileInput info = fileInfo != null ? fileInfo : fileInfos[0];
            callback.notifyResult(5, errCode, null, info.callback, info.type);
            closeStreams();
            state = 0;
            callback.removeTransport(kind);
            LogUtils.logInfo("Handoff-FileDataTransportUtil", "ReceiveFileBufferCallback deInit");
            if (thread != null) {
                thread.quitSafely();
                thread = null;
            }
            handler = null;
        }
        /**
         * Handles only message 1, the receive timeout posted from onBytes.
         */
        public final class ReceiveHandler extends Handler {
            public ReceiveHandler(Looper looper) {
                super(looper);
            }

            @Override
            public final void handleMessage(Message msg) {
                if (msg == null) {
                    Log.e("Handoff-FileDataTransportUtil", "handleMessage ERROR! msg is null");
                } else if (msg.what == 1) {
                    notifyFail(-9);
                } else {
                    Log.w("Handoff-FileDataTransportUtil", "invalid msg");
                }
            }
        }
    }

    /**
     * Runs on a pool thread and writes the batch to the session: the batch header once, then each
     * file's header and content, then the success report. Any failed write goes through notifyFail
     * and stops the run.
     */
    public final class SendFileTask implements Runnable {
        public long totalLength;
        public String[] uris;
        public FileInput fileInfo;
        public int requestId;
        public Context context;

        /**
         * Bytes sent of the current file, reset for each file.
         */
        public long bytesSent;
        public int fileCount;
        public long startTime;
        /**
         * Time of the last progress report, or of the file's start.
         */
        public long perStartTime;
        /**
         * Holds the bytes sent since the last progress report.
         */
        public long bytesPerSec;
        public SendFileTask(long totalLength, String[] uris, FileInput fileInfo, int requestId, Context context) {
            this.totalLength = totalLength;
            this.uris = uris;
            this.fileInfo = fileInfo;
            this.requestId = requestId;
            this.context = context;
        }

        /**
         * Reports with 4 as the first argument and the first input's path, then removes the
         * transport under requestId. It does not close the session.
         */
        public final void notifyFail(int errCode) {
            if (notified.getAndSet(true)) {
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "notifyFail, already notified");
                return;
            }
            callback.notifyResult(4, errCode, fileInfo.path, fileInfo.callback, fileInfo.type);
            callback.removeTransport(requestId);
        }

        /**
         * Sends three packets per file: 0x10 plus the name's byte length as a short, then the
         * UTF-8 name, then 0x11 plus the file length as a long. A zero return from session.read
         * counts as success. Any other value, or a null session, stops the method and returns
         * false. For example, "a.txt" of 4096 bytes gives 10 00 05, the five name bytes, then 11
         * 00 00 00 00 00 00 10 00, since ByteBuffer writes big-endian.
         */
        public final boolean sendFileHeader(String fileName,long length) {

            byte[] nameArr = HandoffUtils.stringToUtf8Bytes(fileName);
            short nameLength =  (short)nameArr.length;
            ByteBuffer buffer = ByteBuffer.allocate(3);
            buffer.put((byte) 0x10);
            buffer.putShort( nameLength);
            if (session == null ||  session.read(buffer.array()) != 0) {
                return false;
            }

            buffer = ByteBuffer.allocate(nameArr.length);
            buffer.put(nameArr);
            if (session == null || session.read(buffer.array()) != 0) {
                return false;
            }

            buffer = ByteBuffer.allocate(1 + Long.SIZE / Byte.SIZE);
            buffer.put((byte) 0x11);
            buffer.putLong(length);
            return !(session == null || session.read(buffer.array()) != 0);
        }

        /**
         * Streams one file in reads of up to bufferSize bytes, one packet per read, until end of
         * stream. On a failed send it reports -1 itself and returns false. Read errors propagate
         * to run.
         */
        public final boolean sendFileContent(FileInputStream fileInputStream, long singleTotalLength, int fileIndex,String fileName) throws IOException {
            int n;
            byte[] data = new byte[bufferSize];
            n = fileInputStream.read(data);
            long localPerByte = 0;
            while (n != -1) {
                // a missing session counts as a failed send
                boolean sendFailed = true;
                if (session != null) {
                    // session.read takes a whole array, so a short read, such as 300 bytes into a
                    // 1 MiB buffer, is copied into an exact-size array to keep stale buffer bytes
                    // out of the packet.
                    if (n < bufferSize) {
                        byte[] tmp = new byte[n];
                        System.arraycopy(data, 0, tmp, 0, n);
                        if (session.read(tmp) == 0) {
                            sendFailed = false;
                        }
                    } else if (session.read(data) == 0) {
                        sendFailed = false;
                    }
                }

                if (sendFailed) {
                    notifyFail(-1);
                    return false;
                }

                // bytesSent counts this file only, while bytesTransferred adds up across the batch
                // for progress.
                bytesSent += n;
                localPerByte += n;
                bytesPerSec = localPerByte;
                long elapsed = SystemClock.elapsedRealtime() - perStartTime;
                // report progress at the end of a file, or every >=1% of the total but at most twice a second
                if (bytesSent == singleTotalLength || ((double) bytesPerSec / totalLength >= 0.01 && elapsed >= 500)) {
                    // For example, a 200 MiB total with 1 MiB reads needs 2 MiB sent since the
                    // last report (1%) and 500 ms elapsed. The file's last packet reports
                    // regardless.
                    bytesTransferred += localPerByte;
                    callback.notifyProgress(fileInfo, totalLength, bytesTransferred, uris.length, fileIndex);
                    localPerByte = 0;
                    perStartTime = SystemClock.elapsedRealtime();
                }

                n = fileInputStream.read(data);
            }
            // Reports the file by the name from FileUtils.getFileName.
            callback.notifySingleSuccess(fileName, uris.length, fileInfo.callback, fileIndex, singleTotalLength);
            return true;
        }

        @Override
        public final void run() {

            Thread.currentThread().setName("Handoff-sendFileThread");
            Thread.currentThread().setUncaughtExceptionHandler(new SendExceptionHandler());
            if (session == null) {
                notifyFail(-2);
                return;
            }
            int fileNumTemp;
            // Each entry is parsed as a URI and opened later through the ContentResolver.
            Uri[] uriArr = new Uri[uris.length];
            for (int i = 0; i < uris.length; i++) {
                uriArr[i] = Uri.parse(uris[i]);
            }
            fileCount = fileNumTemp = uriArr.length;
            //total files Size
            long totalFileLength = totalLength;
            if (totalFileLength < 0) {
                Log.e("Handoff-FileDataTransportUtil", "handleTransportRequest. totalLength is invalid: " + totalFileLength);
                notifyFail(-2);
                return;
            }

            callback.notifyStart(fileInfo);
            startTime = SystemClock.elapsedRealtime();

            LogUtils.logInfo("Handoff-FileDataTransportUtil", "upload enter. ");
            // The 14-byte batch header, e.g. 3 files totalling 5000 bytes give 01 00000003 02
            // 0000000000001388.
            ByteBuffer buffer = ByteBuffer.allocate(1 + Integer.SIZE / Byte.SIZE + 1 + Long.SIZE / Byte.SIZE);
            buffer.put((byte) 0x01);
            buffer.putInt(fileNumTemp);
            buffer.put((byte) 0x02);
            buffer.putLong(totalFileLength);
            LogUtils.logDebug("Handoff-FileDataTransportUtil", "upload start. totalFileLength: " + totalFileLength + " ,fileNum: " + fileNumTemp);
            if (session.read(buffer.array()) != 0) {
                Log.e("Handoff-FileDataTransportUtil", "sendBytes of file numbers and totalLength failure.");
                notifyFail(-1);
                return;
            }
            int i = 0;
            for (; i < fileNumTemp; i++) {

            String fileName;

                boolean uriMissing = false;
                if (uriArr[i] == null) {
                    uriMissing = true;
                }

                if (uriMissing) {
                    notifyFail(-2);
                    return;
                }

                fileName = FileUtils.getFileName(context, uriArr[i]);
                try (InputStream in = context.getContentResolver().openInputStream(uriArr[i]);
                    FileInputStream f = (in instanceof FileInputStream) ? Optional.of((FileInputStream) in).get() : null){

                    if (f == null) {
                        notifyFail(-1);
                        return;
                    }
                    bytesSent = 0L;
                    bytesPerSec = 0L;
                    perStartTime = SystemClock.elapsedRealtime();

                    // The length is read from the channel when the file is opened, and the header
                    // carries it before any content.
                    long singleLength = f.getChannel().size();
                    if(!sendFileHeader(fileName, singleLength)){
                        notifyFail(-1);
                        return;
                    }

                    // An empty file sends only its header, and the receiver completes it on the
                    // length packet.
                    if(singleLength == 0L){
                        LogUtils.checkModuleLoggable("Handoff-FileDataTransportUtil");
                        callback.notifySingleSuccess(fileName, uris.length, fileInfo.callback, i, singleLength);
                        continue;
                    }
                    boolean ret = sendFileContent(f, singleLength, i,fileName);
                    // sendFileContent has already reported this failure.
                    if(!ret){
                        Log.e("Handoff-FileDataTransportUtil", "send single file content fail!");
                        return;
                    }else{
                        continue;
                    }

                } catch (IOException e) {
                    notifyFail(-1);
                    return;
                }
            }

            // If a failure, such as one from onDone, has already been reported, success is
            // skipped.
            if (notified.getAndSet(true)) {
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "notifySuccess, already notified");
                return;
            }
            long duration = SystemClock.elapsedRealtime() - startTime;
            // A zero duration is skipped to avoid dividing by zero in the speed. For example, 10
            // MiB over 2000 ms logs 5.0 MiB per second.
            if (duration == 0) {
                Log.e("Handoff-FileDataTransportUtil", "sendFileContent error duration = 0");
            } else {
                double aveSpeed = (double) totalLength / 1048576.0 / (duration / 1000.0);
                LogUtils.logInfo("Handoff-FileDataTransportUtil", "upload end. totalFileLength: " + totalLength + ", aveSpeed：" + aveSpeed + ", duration: " + duration);

                DragDropReportManager.getInstance().setTransferFileMsg(fileCount,totalLength,duration);
            }
            // Success removes the transport and leaves the session open.
            callback.notifySuccess(fileInfo.path, fileInfo.type, fileInfo.callback, totalLength);
            callback.removeTransport(requestId);
        }
    }
}
