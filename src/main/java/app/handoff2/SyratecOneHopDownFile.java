/*
 * Receives a multi-file transfer from a Channel and writes each file to local storage. The
 * receiveListener sink is a state machine driven by the state field: one initial header gives the
 * expected file count and total byte size, then each file arrives as a name header, a UTF-8 name,
 * a size header and raw content, after which the machine returns to the name header. Each incoming
 * buffer reschedules a ten-second timeout on messageHandler, whose expiry reports failure through
 * finishWithCode. The counters totalReceived, receivedFileCount and fileIndex carry over from file
 * to file and decide when the transfer is complete. On success the result goes to the
 * FileTransportManager, and release then detaches and closes the session and stops the handler
 * thread.
 */
package app.handoff2;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff16.HandoffUtils;
import channel.Channel;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import stream.ByteChannel;
import util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Handles receiving files transferred over a syratec channel when direct (one-hop) networking is used.
 * Each file is described by a header and then streamed as raw bytes.
 */
public final class SyratecOneHopDownFile
{
    /** Tag used for log messages. */
    private static final String TAG = "Handoff-SyratecOneHopDownFile";

    /** Session channel over which file data is received. */
    public Channel session;

    /** Status of the current receiving process. */
    public int state = 0;

    /** Number of single file length headers received. */
    public int receivedFileCount = 0;

    /** Bytes received for the current file. */
    public long currentFileReceived = 0L;

    /** Total bytes received across all files. */
    public long totalReceived = 0L;

    /** Timestamp used for progress notifications. */
    public long startTime = 0L;

    /** Index of the file currently being transferred. */
    public int fileIndex = 0;

    /** Length of the file currently being received. */
    public long singleFileLength;

    /** Listener to get incoming data bytes from syratec. */
    public final ByteChannel.DataSink receiveListener = new ByteChannel.DataSink()
    {
        // Handles one buffer as one protocol message and dispatches on state. Every branch returns
        // after at most one state change, so each call consumes exactly one header, name or
        // content chunk. Positions and lengths are taken from buffer itself, counting from index
        // 0; offset and size are not read. Failures report SERVICE_STATUS_TRANS_ENCODE_ERROR
        // through finishWithCode, or SERVICE_STATUS_TRANS_FAIL when directories cannot be created,
        // and finishWithCode resets state to the initial header state.
        @Override
        public final void write(byte[] buffer, int offset, int size)
        {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("receiveBytesFromSessionChannel bufferlength:"),
                buffer.length, TAG);

            // The handler is copied to a local so that the null check and the later cancel in the
            // file-complete paths use the same object, even after finishWithCode or release has
            // cleared messageHandler during this call.
            ReceiveTimeoutHandler timeoutHandler = messageHandler;
            if (timeoutHandler != null)
            {
                // Removing the old message before sending a new one keeps at most one timeout
                // pending, so it fires ten seconds after the latest buffer. Without the removal,
                // each buffer would queue its own timeout and the first one would fail an active
                // transfer.
                timeoutHandler.removeMessages(MSG_RECEIVE_FILE_TIMEOUT);
                timeoutHandler.sendEmptyMessageDelayed(MSG_RECEIVE_FILE_TIMEOUT, RECEIVE_MSG_TIMEOUT);
            }

            // result is set and tested only in the file-name branch.
            boolean result = true;
            if (state == STATE_RECEIVE_INIT)
            {
                LogUtils.logInfo(TAG,"receive file num and size enter");
                // Initial header: type byte TRANS_FILE_HEAD_NUM at offset 0, file count at offset
                // 1, type byte TRANS_FILE_HEAD_TOTAL_SIZE at offset 5 and total size at offset 6.
                byte protoHead = buffer[TRANPORBYTE_POSITION1];
                if (protoHead != TRANS_FILE_HEAD_NUM)
                {
                    SinkLogHelper.logErrorWithCode("readFileNumFromSession error. type: ", protoHead, TAG);
                    finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                    return;
                }
                else
                {
                    // The file count is stored in request.transportType. From here on that field
                    // is the expected number of files, compared against receivedFileCount to
                    // decide completion.
                    request.transportType = HandoffUtils.readInt(buffer, TRANPORTINT_POSITIONED);
                    protoHead = buffer[TRANPORTLONG_POSITIONED];
                    if (protoHead != TRANS_FILE_HEAD_TOTAL_SIZE)
                    {
                        SinkLogHelper
                            .logErrorWithCode("readFileTotalSizeFromSession error. type: ", protoHead, TAG);
                        finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                        return;
                    }
                    else
                    {
                        request.totalLength = HandoffUtils.readLong(buffer, TRANPORTLONGPOSITION);
                        // A negative total is rejected. Zero is accepted except for picture tasks
                        // (checked next), so a transfer made up only of empty files can still
                        // finish through the empty-file path.
                        if (request.totalLength < 0L)
                        {
                            String errInfo = new StringBuilder(
                                "read total length error totalLength:").append(request.totalLength).toString();
                            Log.e(TAG, errInfo);
                            finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                            return;
                        }

                        // A picture transfer must not be empty
                        if (request.totalLength == 0L && task.type == EXECUTE_TYPE_PICTURE)
                        {
                            String errInfo = new StringBuilder(
                                "read picture total length error totalLength:").append(request.totalLength)
                                .toString();
                            Log.e(TAG, errInfo);
                            finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                            return;
                        }

                        // Both header fields are accepted; the next buffer must be the first
                        // file's name header.
                        state = STATE_RECIVE_FILE_NAME_LEN;
                        return;
                    }
                }
            }
            else
            {
                if (state == STATE_RECIVE_FILE_NAME_LEN)
                {
                    // Only the type byte at offset 0 is checked. Nothing else in this buffer is
                    // read, and the following buffer is taken whole as the file name.
                    byte protoHead = buffer[TRANSFILELEN_POSITION1];
                    if (protoHead != TRANS_FILE_HEAD_NAME)
                    {
                        String errInfo = TextHelper.concatStringInt("readFileNameLengthFromSession error. type: ", protoHead);
                        Log.e(TAG, errInfo);
                        finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                        return;
                    }
                    else
                    {
                        LogUtils.logInfo(TAG,"began to receive fileName");
                        state = STATE_RECIVE_FILE_NAME;
                        return;
                    }
                }
                else
                {
                    if (state == STATE_RECIVE_FILE_NAME)
                    {
                        // The entire array is decoded as UTF-8, so the name buffer must hold the
                        // name and nothing else.
                        String fileNameStr = new String(buffer, 0, buffer.length, StandardCharsets.UTF_8);
                        TextHelper.logDebugStrings("readFileName: fileNameStr: ",fileNameStr,TAG);

                        // Only the per-file counter restarts here; totalReceived keeps
                        // accumulating over all files.
                        currentFileReceived = 0L;
                        // The raw name is passed through blockBigFileName and then
                        // getFileNameFromPath, and a null result aborts the transfer.
                        String blockedName = FileNameUtils.blockBigFileName(fileNameStr);
                        FileDownloader fd = FileDownloader.getInstance();
                        String fileName = fd.getFileNameFromPath(blockedName);
                        if (fileName == null)
                        {
                            Log.e(TAG, "fileName is null !");
                            finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                            return;
                        }
                        else
                        {
                            // fileIndex counts finished files, including empty ones, and indexes
                            // the copied files array to pick the type used for the destination
                            // name. A sender that announces more names than files.length ends with
                            // an error here, as does a receiver built with a null array.
                            if (files == null || fileIndex < 0 || fileIndex >= files.length)
                            {
                                Log.e(TAG, "file index out of range !");
                                finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                                return;
                            }
                            FileDownloader downloader = FileDownloader.getInstance();
                            String destFileName = downloader.getDestFileName(fileName, files[fileIndex].type);
                            TextHelper.logDebugStrings("destFileName:",destFileName,TAG);
                            File fileToDownload;
                            // A destination ending in the path separator would name a directory,
                            // so it is rejected before any File is made.
                            if (destFileName.endsWith(File.separator))
                            {
                                Log.e(TAG, "downloadFile. create file failed, file can't be a dir!");
                                finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                                return;
                            }
                            else
                            {
                                fileToDownload = new File(destFileName);
                                // Missing parent directories are created. If that fails, the
                                // failure is reported as SERVICE_STATUS_TRANS_FAIL rather than an
                                // encoding error.
                                if (!fileToDownload.getParentFile().exists())
                                {
                                    Log.e(TAG, "ready to create!");
                                    if (!fileToDownload.getParentFile().mkdirs())
                                    {
                                        Log.e(TAG, "create failed!");
                                        finishWithCode(SERVICE_STATUS_TRANS_FAIL,task, request);
                                        return;
                                    }
                                }

                                // An existing file is not overwritten. The reference is replaced
                                // by the File that renameFileIfExists returns, and that File is
                                // the one created and written.
                                if (fileToDownload.exists())
                                {
                                    LogUtils.logInfo(TAG,"downloadFile. fileToDownload is existed, renameFile.");
                                    fileToDownload = FileNameUtils.renameFileIfExists(fileToDownload);
                                }

                                FileDownloader fdownload = FileDownloader.getInstance();
                                // If createFile returns false, or opening the streams throws,
                                // control falls through to the encoding-error report at the end of
                                // this branch.
                                boolean rightCreate = fdownload.createFile(fileToDownload);
                                if (rightCreate)
                                {
                                    try
                                    {
                                        if (fileToDownload != null)
                                        {
                                            // The canonical path is recorded for task.path and the
                                            // notifier log, and the same path is opened for
                                            // writing.
                                            fileStoragePath = fileToDownload.getCanonicalPath();
                                            LogUtils.logInfo(TAG,"fileStoragePathToNotify="+fileStoragePath);
                                            // These streams stay open across all content buffers
                                            // of this file. closeStreams closes them once the
                                            // declared size is reached, or at once for an empty
                                            // file.
                                            fileOutputStream = new FileOutputStream(fileToDownload.getCanonicalPath());
                                            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                            result = true;
                                        }
                                        else
                                        {
                                            Log.e(TAG, "download fileToDownload is null !");
                                            result = false;
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        Log.e(TAG, "Create file IOException");
                                        result = false;
                                    }

                                    if (result)
                                    {
                                        // Only the first file's path goes into task.path. The
                                        // intelligent-life image decode at completion reads from
                                        // that path.
                                        if(fileIndex == 0)
                                        {
                                            task.path = fileStoragePath;
                                        }
                                        state = STATE_RECIVE_FILE_LEN;
                                        return;
                                    }
                                }
                                // Reached when createFile returns false or when the streams could
                                // not be opened.
                                finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (state == STATE_RECIVE_FILE_LEN)
                        {
                            // Size header: type byte TRANS_FILE_HEAD_SIZE at offset 0, file length
                            // at offset 1.
                            byte protoHead = buffer[TRANSFILELEN_POSITION1];
                            if (protoHead != TRANS_FILE_HEAD_SIZE)
                            {
                                String errInfo = TextHelper.concatStringInt(
                                    "readFileSingleSizeFromSession error. type: ", protoHead);
                                Log.e(TAG, errInfo);
                                finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                                return;
                            }

                            // The count rises at the size header, not when content ends, so
                            // receivedFileCount covers every file whose size has been announced,
                            // including empty ones.
                            receivedFileCount++;
                            singleFileLength = HandoffUtils.readLong(buffer, FILELENGTHPOSITION);

                            TextHelper.logDebugBuilderLong(TextHelper.startBuilder("readFileSingleSize singleFileLength : ")
                                ,singleFileLength,TAG);

                            // An empty file gets no content buffers, so it is finished
                            // immediately. The stream opened in the name step is closed, leaving a
                            // zero-byte file, the index advances, and the machine goes back to
                            // waiting for a name header.
                            state = STATE_RECIVE_FILE;
                            if (singleFileLength == 0L)
                            {
                                // 处理传空文件场景
                                fileIndex++;
                                state = STATE_RECIVE_FILE_NAME_LEN;

                                closeStreams();
                                // The pending timeout is cancelled here. The next buffer schedules
                                // a new one.
                                if (timeoutHandler != null)
                                {
                                    timeoutHandler.removeMessages(MSG_RECEIVE_FILE_TIMEOUT);
                                }

                                // An empty last file can complete the transfer only here, because
                                // no content buffer will run the check in the content branch.
                                // Example: two files of 100 and 0 bytes with total 100. After the
                                // first file, totalReceived is 100 but the count is 1, not 2, so
                                // the content branch waits. The second size header raises the
                                // count to 2 and finishes here.
                                if (receivedFileCount == request.transportType &&
                                    totalReceived >= request.totalLength)
                                {
                                    state = STATE_RECEIVE_FINISHED;
                                    LogUtils.logInfo(TAG,"receive all files done.");

                                    finishWithCode(SERVICE_STATUS_TRANS_TASK_SUCCESS,task, request);

                                    // 关闭数据接收链路
                                    release();
                                }
                            }
                            return;
                        }
                        else
                        {
                            if (state == STATE_RECIVE_FILE)
                            {
                                // The whole array length is written and counted as content bytes.
                                int bufferLen = buffer.length;
                                boolean writeSuccess = true;
                                try
                                {
                                    // A null stream means content arrived with no file open, and
                                    // this is treated as an encoding error.
                                    if (bufferedOutputStream != null)
                                    {
                                        bufferedOutputStream.write(buffer, 0, bufferLen);
                                        currentFileReceived += bufferLen;
                                        totalReceived += bufferLen;
                                    }
                                    else
                                    {
                                        writeSuccess = false;
                                        Log.e(TAG, "bos == 0");
                                    }
                                }
                                catch (IOException ex)
                                {
                                    writeSuccess = false;
                                    Log.e(TAG, "Create file IOException");
                                }

                                if (!writeSuccess)
                                {
                                    finishWithCode(SERVICE_STATUS_TRANS_ENCODE_ERROR,task, request);
                                    return;
                                }

                                // Report progress, except for intelligent life images
                                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("transportType:"),
                                    task.type,TAG);

                                // A startTime of 0 means no progress window is open. The first
                                // content buffer after a notification starts a new 500 ms window.
                                if (0 == startTime)
                                {
                                    startTime = System.currentTimeMillis();
                                }

                                // Example: with singleFileLength of 1,000,000, downLargedEnough
                                // becomes true at 10,000 bytes and stays true for the rest of the
                                // file, so after the first 1% only the 500 ms rule throttles. The
                                // equality test notifies on a file's final chunk regardless of
                                // timing. singleFileLength is nonzero here because empty files
                                // never reach this state.
                                boolean rightTime = System.currentTimeMillis() - startTime >= NOTIFY_DOWN_FILE_INTERVAL;
                                boolean downLargedEnough = (double)currentFileReceived / singleFileLength
                                    >= NOTIFY_PROGRESS_VAL;

                                // Report when the file is complete, or when at least 1% is received and 0.5s have passed
                                if (currentFileReceived == singleFileLength || downLargedEnough && rightTime)
                                {
                                    // Intelligent-life image tasks never get progress
                                    // notifications. Since startTime resets only when a
                                    // notification is sent, for these tasks it stays at the time
                                    // of their first content chunk.
                                    if (task.type != EXECUTE_TYPE_INTELLIGENTLIFEIMAGS)
                                    {
                                        // Progress is reported against the whole transfer
                                        // (totalReceived of request.totalLength), together with
                                        // the expected file count and the current index.
                                        notifier.notifyProgress(task, request.totalLength, totalReceived,
                                            request.transportType, fileIndex);
                                        startTime = 0;
                                    }
                                }

                                // Using >= also ends the file when the last chunk goes past the
                                // declared size. The extra bytes have already been written and
                                // added to totalReceived.
                                if (currentFileReceived >= singleFileLength)
                                {
                                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("receive one file is "),
                                        fileIndex,TAG);
                                    fileIndex++;
                                    state = STATE_RECIVE_FILE_NAME_LEN;
                                    if (timeoutHandler != null)
                                    {
                                        timeoutHandler.removeMessages(MSG_RECEIVE_FILE_TIMEOUT);
                                    }

                                    closeStreams();
                                }

                                if (totalReceived >= request.totalLength)
                                {
                                    // When all bytes have arrived but fewer size headers have been
                                    // seen than expected, the receiver waits. The remaining files,
                                    // which can then only be empty, finish in the size-header
                                    // branch.
                                    if (request.transportType != receivedFileCount)
                                    {
                                        LogUtils.checkModuleLoggable(TAG);
                                        return;
                                    }

                                    // STATE_RECEIVE_FINISHED has the same value as
                                    // STATE_RECEIVE_INIT. A further buffer would be parsed as a
                                    // new initial header, but release below detaches the sink
                                    // first.
                                    state = STATE_RECEIVE_FINISHED;
                                    LogUtils.logInfo(TAG,"receive all files done.");

                                    //若传输为智慧生活图片，此处解析图片并保留
                                    if (task.type == EXECUTE_TYPE_INTELLIGENTLIFEIMAGS)
                                    {
                                        LogUtils.logInfo(TAG,"download intelligent life image");
                                        // The image is decoded from task.path, the first file's
                                        // path, and stored in PcDeviceManager's bitmap field
                                        // before success is reported.
                                        PcDeviceManager.getInstance().bitmap = BitmapFactory
                                            .decodeFile(task.path);
                                    }

                                    // The result is reported and the handler thread is stopped
                                    // before release closes the session. The last file's streams
                                    // were already closed when its size was reached.
                                    finishWithCode(SERVICE_STATUS_TRANS_TASK_SUCCESS,task, request);

                                    // 关闭数据接收链路
                                    release();
                                }
                                return;
                            }
                            else
                            {
                                // A state value outside the five handled ones is only logged, and
                                // the buffer is dropped.
                                Log.e(TAG, "onReceiveData bad protocol.");
                                return;
                            }
                        }
                    }
                }
            }
        }

    };

    /** Receive state: initial. */
    private static final int STATE_RECEIVE_INIT = 0;

    /** Receive state: file name. */
    private static final int STATE_RECIVE_FILE_NAME = 2;

    /** Receive state: file name header. */
    private static final int STATE_RECIVE_FILE_NAME_LEN = 1;

    /** Receive state: single file length. */
    private static final int STATE_RECIVE_FILE_LEN = 3;

    /** Receive state: file content. */
    private static final int STATE_RECIVE_FILE = 4;

    /** Receive state: all files received. */
    private static final int STATE_RECEIVE_FINISHED = 0;

    /** Position of the file count type byte. */
    private static final int TRANPORBYTE_POSITION1 = 0;

    /** Position of the file count. */
    private static final int TRANPORTINT_POSITIONED = 1;

    /** Position of the total size type byte. */
    private static final int TRANPORTLONG_POSITIONED = 5;

    /** Position of the total size. */
    private static final int TRANPORTLONGPOSITION = 6;

    /** Type byte of the file count. */
    private static final int TRANS_FILE_HEAD_NUM = 1;

    /** Type byte of the total size. */
    private static final int TRANS_FILE_HEAD_TOTAL_SIZE = 2;

    /** Type byte of the file name header. */
    private static final int TRANS_FILE_HEAD_NAME = 16;

    /** Type byte of the single file length. */
    private static final int TRANS_FILE_HEAD_SIZE = 17;

    /** Transport type of a picture. */
    private static final int EXECUTE_TYPE_PICTURE = 8;

    /** Transport type of intelligent life images. */
    private static final int EXECUTE_TYPE_INTELLIGENTLIFEIMAGS = 12;

    /** Result code: task succeeded. */
    private static final int SERVICE_STATUS_TRANS_TASK_SUCCESS = 0;

    /** Result code: receive timed out. */
    private static final int SERVICE_STATUS_TRANS_UNKNOWN = -1;

    /** Result code: transfer failed. */
    private static final int SERVICE_STATUS_TRANS_FAIL = -4;

    /** Result code: bad data received. */
    private static final int SERVICE_STATUS_TRANS_ENCODE_ERROR = -8;

    /** Communication mode reported with the result. */
    private static final int COMMUNICATION_MODE_SYRATEC_ONEHOP = 5;
    
    /**
     * Open only from a file's name buffer until its declared size is reached; closeStreams closes
     * it and sets it to null.
     */
    public FileOutputStream fileOutputStream;
    
    /**
     * Wraps fileOutputStream, and all content is written through it. Closing it flushes the
     * buffered bytes into the file.
     */
    public BufferedOutputStream bufferedOutputStream;
    
    /**
     * Canonical path of the most recently opened file.
     */
    public String fileStoragePath;

    /** Position of the type byte in a file header. */
    private static final int TRANSFILELEN_POSITION1 = 0;

    /** Position of file length. */
    private static final int FILELENGTHPOSITION = 1;

    /**
     * Message sent when no data arrives in time.
     */
    private static final int MSG_RECEIVE_FILE_TIMEOUT = 1;

    /** Interval between progress notifications. */
    private static final int NOTIFY_DOWN_FILE_INTERVAL = 500;

    /**
     * Percentage of received data at which progress should be notified.
     */
    private static final float NOTIFY_PROGRESS_VAL = 0.01f;

    /** Thread backing the timeout handler. */
    public HandlerThread handlerThread;
    
    /**
     * Files to transport.
     */
    public FileInput[] files;
    
    /**
     * Transport task.
     */
    public FileInput task;
    
    /**
     * Request contains transport information.
     */
    public FileTransferInfo request;

    /**
     * Instance of notification receiver.
     */
    public final FileTransportManager notifier;

    /**
     * Receive timeout of a msg, if no msg is received before the timeout, report a failure
     */
    private static final int RECEIVE_MSG_TIMEOUT = 10000;

    /**
     * Handler for receiving time out.
     */
    public ReceiveTimeoutHandler messageHandler;

    /**
     * Constructor.
     *
     * @param session session for file transport
     * @param notifier file transport manager
     * @param files files to transport
     * @param task file transport task
     * @param request file transport information
     */
    public SyratecOneHopDownFile(Channel session, FileTransportManager notifier, FileInput[] files, 
                        FileInput task, FileTransferInfo request)
    {
        this.session = session;
        this.notifier = notifier;
        // Each element is copied into a new FileInput field by field (type, fileName, fileSize,
        // path). Later changes to the caller's array or its elements therefore do not affect
        // destination names. A null array leaves this.files null.
        if (files != null)
        {
            this.files = new FileInput[files.length];
            for(int i = 0;i < files.length;i++)
            {
                FileInput file = new FileInput();
                file.type = files[i].type;
                file.fileName = files[i].fileName;
                file.fileSize = files[i].fileSize;
                file.path = files[i].path;
                this.files[i] = file;
            }
        }
        // task and request are kept as shared references. The receiver writes task.path,
        // request.transportType and request.totalLength into the caller's objects.
        this.task = task;
        this.request = request;
    }
    
    /**
     * Handler for the receive timeout.
     *
     */
    public final class ReceiveTimeoutHandler extends Handler
    {
        /**
         * Constructor.
         *
         * @param loop handler message loop
         */
        public ReceiveTimeoutHandler(Looper loop)
        {
            // Messages are handled on the thread behind the supplied looper, so a timeout's
            // finishWithCode runs there and not on the caller's thread.
            super(loop);

        }

        @Override
        public final void handleMessage(Message msg)
        {
            if (msg == null)
            {
                Log.e(TAG, "handleMessage ERROR! msg is null");
                return;
            }

            switch (msg.what)
            {
            case MSG_RECEIVE_FILE_TIMEOUT:
                Log.e(TAG, "FileHandler MSG_RECEIVE_FILE_TIMEOUT ");
                // A timeout reports SERVICE_STATUS_TRANS_UNKNOWN through finishWithCode. That
                // method only reports, resets state and stops the handler thread; the session and
                // any open stream are left to release and closeStreams.
                finishWithCode(SERVICE_STATUS_TRANS_UNKNOWN,task, request);
                break;
            default:
                Log.w(TAG, "invalid msg");
            }
        }
    }
    
    /**
     * Release file transport.
     */
    public final void release()
    {
        // Of the counters, only totalReceived is reset here. fileIndex, receivedFileCount,
        // currentFileReceived and state keep their values.
        totalReceived = 0L;
        if (session != null)
        {
            // The sink is removed before the session is closed, so no buffer reaches the listener
            // during or after closing. Setting session to null makes a repeated release skip this
            // block.
            session.removeSink(receiveListener);
            session.close();
            session = null;
        }

        LogUtils.logInfo(TAG,"mHandlerThread deInit");
        if (handlerThread != null)
        {
            // quitSafely delivers messages that are already due and drops delayed ones, such as a
            // pending timeout.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        // With messageHandler null, write stops scheduling timeouts.
        messageHandler = null;
    }
    
    /**
     * Closes the buffered stream first so its buffered bytes are flushed into the file, then the
     * file stream, which is already closed by the first close, so the second close does nothing.
     * Each close has its own try block, so one failure does not skip the other. Both fields are
     * set to null even after a failure, so a second call does nothing.
     */
    public final void closeStreams()
    {
        try
        {
            if (bufferedOutputStream != null)
            {
                bufferedOutputStream.close();
            }
        }
        catch (IOException ex)
        {
            String sb = TextHelper.appendExceptionMessage(ex, TextHelper.startBuilder(" closeOutputStream. finally catch exception, IOException: "));
            Log.e(TAG, sb);
        }
        bufferedOutputStream = null;

        try
        {
            if (fileOutputStream != null)
            {
                fileOutputStream.close();
            }
        }
        catch (IOException ex)
        {
            String sb = TextHelper.appendExceptionMessage(ex, TextHelper.startBuilder(" closeOutputStream. finally catch exception, IOException: "));
            Log.e(TAG, sb);
        }
        fileOutputStream = null;
    }
    
    /**
     * Reports result for COMMUNICATION_MODE_SYRATEC_ONEHOP through the notifier, resets state so
     * the next buffer is parsed as an initial header, and stops the timeout thread. Counters,
     * streams and the session are left as they are. Every caller in write returns right after
     * calling it, and release is called separately after a success.
     */
    public final void finishWithCode(int result, FileInput task, FileTransferInfo request)
    {
        notifier.reportTransportResult(COMMUNICATION_MODE_SYRATEC_ONEHOP, result, task,request);
        state = STATE_RECEIVE_INIT;
        LogUtils.logInfo(TAG,"mHandlerThread deInit");

        if (handlerThread != null)
        {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        messageHandler = null;
    }
}
