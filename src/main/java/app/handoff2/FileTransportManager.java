/*
 * Coordinates file transfers with a peer device. Requests arrive as messages on
 * FileTransportHandler and are placed in the static upload and download queues. A new batch is
 * accepted only when both queues are empty, and the queue head stays in place until its result
 * message removes it. On the socket path, sendControlCmd asks the peer to start its file server;
 * MESSAGE_HANDOFF_REMOTESERVER_START then stores the server in fileServer, and
 * handlePendingRequest passes the head batch to the uploader or downloader. On the syratec path,
 * sessions are opened instead. Each result is reported, advances the queue and resets fileServer.
 */
package app.handoff2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.callback.Payload;
import app.handoff.dfx.BdReporter;
import app.handoff.service.ServiceCallback;
import app.handoff12.HandoffThread;
import app.handoff16.ChannelHolder;
import app.handoff16.DroppableHandler;
import handoff4.ChannelConfig;
import app.handoff6.ShareCallback;
import app.session.SessionServerManager;
import channel.Channel;
import channel.ChannelBase;
import dragdrop.transfer.DragFileManager;
import handoff.filetransfer.TransferListener;
import handoff.protocol.ChannelMessage;
import report.FileTransReportEntry;
import stream.ByteChannel;
import util.LogUtils;
import util.ServerInfo;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that runs one file upload or download at a time, over a socket to a remote file server
 * or over syratec sessions. Requests and results are funnelled through FileTransportHandler.
 */
public final class FileTransportManager implements FileTransportNotifier {

    private static final String TAG = "HandoffFileTransportNew";
    /**
     * Used as the server start timeout everywhere except syratec downloads.
     */
    private static final int DISCOVERY_TIMEOUT = 1500;// 1.5s
    private static final int START_SERVER_TIMEOUT = 20000; // 20s

    /**
     * These values are also handler message codes: reportFileTransportResult posts
     * obtainMessage(resultType). They must stay equal to MESSAGE_HANDOFF_FILE_UPLOAD_RESULT (4)
     * and MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT (5), or results would no longer pop the queue.
     */
    private static final int RESULT_TYPE_UPLOAD = 4;
    private static final int RESULT_TYPE_DOWNLOAD = 5;

    /**
     * Fields of the request that asks the peer to start its file server. sendControlCmd sends them
     * as a ChannelMessage, and the socket branch of startDownload passes them as three separate
     * ints.
     */
    private static final int CTRL_CODE_REQ_START_FILE_SERVER = 1;
    private static final int CONN_TYPE_SERVER_TO_CLIENT = 0;

    /**
     * The what codes that FileTransportHandler switches on. Each must stay unique, because codes 4
     * and 5 are also produced from result types in reportFileTransportResult.
     */
    private static final int MESSAGE_HANDOFF_SINGLE_FILE_UPLOAD_REQUEST = 0;
    private static final int MESSAGE_HANDOFF_SINGLE_FILE_DOWNLOAD_REQUEST = 1;
    private static final int MESSAGE_HANDOFF_CANCEL_FILE_UPLOAD_REQUEST = 2;
    private static final int MESSAGE_HANDOFF_CANCEL_FILE_DOWNLOAD_REQUEST = 3;
    private static final int MESSAGE_HANDOFF_FILE_UPLOAD_RESULT = 4;
    private static final int MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT = 5;
    private static final int MESSAGE_HANDOFF_CONTINUE_PENDING_REQUEST = 6;
    private static final int MESSAGE_HANDOFF_FILE_UPLOAD_CONNECTION_ISSUE_101 = 7;
    private static final int MESSAGE_HANDOFF_FILE_DOWNLOAD_CONNECTION_ISSUE = 8;
    private static final int MESSAGE_HANDOFF_REMOTESERVER_START = 9;
    private static final int MESSAGE_HANDOFF_FILE_UPLOAD_CONNECTION_ISSUE_102 = 10;
    private static final int MESSAGE_HANDOFF_MULTI_FILE_UPLOAD_REQUEST = 11;
    private static final int MESSAGE_HANDOFF_MULTI_FILE_DOWNLOAD_REQUEST = 12;
    private static final int MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT = 13;

    /**
     * Passed to the transporters built in launchFileTransport and createFileTransportUtil; it is
     * set in init.
     */
    public Context context = null;
    /**
     * Callback into the share layer: it sends control commands, opens and releases the Wi-Fi P2P
     * channel, keeps the resume progress and receives timeout errors. Every use in this class
     * checks it for null first.
     */
    public ShareCallback nfcShareCallback;

    public static volatile FileTransportManager instance;
    public FileTransportHandler handler;
    /**
     * Peer id placed in every ChannelConfig that is built for a syratec session.
     */
    public String peerDeviceId;
    /**
     * Selects the session-based path (true) or the socket-to-file-server path (false) in every
     * start and pending-request method.
     */
    public boolean isSyratec;

    // for upload
    public static final ArrayDeque<FileInput[]> uploadQueue = new ArrayDeque<>();
    /**
     * Set once a batch has been handed off and cleared by the upload result message. While this
     * flag or isRealDownloading is true, the server-start and continue messages do not start
     * anything new.
     */
    public boolean isRealUploading;
    /**
     * Set by the cancel message so that adjustResultCode turns the -1 reported afterwards into -5.
     * The upload result message clears it again.
     */
    public volatile boolean uploadCancelled = false;

    // for download
    public static final ArrayDeque<FileInput[]> downloadQueue = new ArrayDeque<>();
    public boolean isRealDownloading;
    public volatile boolean downloadCancelled = false;

    /**
     * Copy of the head upload batch, used to resume from a file index. The clone copies only the
     * array, so the FileInput objects themselves are shared.
     */
    public FileInput[] uploadDataForContinue;

    // for remote http server start
    public ServerInfo fileServer;

    /**
     * The active TransferListener for each business type. An existing key blocks a second start
     * for that type, and removeTransport deletes the key.
     */
    public ConcurrentHashMap<Integer, TransferListener> fileTransportMap;

    /**
     * Finish hook that is called once, when a result arrives with a null FileTransferCallback; it
     * is then set to null.
     */
    public ServiceCallback imageDownloader;

    /**
     * Sent as busiType in the server request. postDownloadRequest overwrites it, and both init and
     * the image-finish branch set it back to 3; in startDownload, the value 10 selects the second
     * session label.
     */
    public int businessType;

    /**
     * Business type list given to every ChannelConfig built in this class.
     */
    public static final int[] busiTypes = new int[] { 3, 1, 2, 5 };

    /**
     * Double-checked locking: the volatile field lets a second caller see the finished instance
     * without taking the lock. It does not call init, so handler, fileServer and fileTransportMap
     * stay null until init runs.
     */
    public static FileTransportManager getInstance() {
        if (instance == null) {
            synchronized (FileTransportManager.class) {
                if (instance == null) {
                    instance = new FileTransportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any request is made. It builds the handler on the HandoffThread looper, so
     * every handleMessage call runs in order on that single thread. Calling it again replaces
     * fileTransportMap and loses the transports recorded there; the static queues are not cleared.
     */
    public void init(Context context) {
        this.context = context;
        LogUtils.logInfo(TAG, "HandoffFileTransportManagerNew init.");
        isRealDownloading = false;
        isRealUploading = false;

        handler = new FileTransportHandler(HandoffThread.ensureLooper());

        fileServer = new ServerInfo();
        fileTransportMap = new ConcurrentHashMap<>(2);
        businessType = 3;
    }

    @Override
    public void notifySuccess(String deviceID, int bussiness, FileTransferCallback callback, long fileTotalSize) {
        if (callback == null) {
            Log.w(TAG, "notifyFileTransportUtilsSuccess. callback is null");
            return;
        }
        callback.onSuccess(deviceID, bussiness, fileTotalSize);
    }

    /**
     * The callback's parameter order differs from this method's: totalNum is passed before
     * currentIndex. For example, notifySingleSuccess(p, 2, cb, 5, s) calls onSingleSuccess(p, 5,
     * 2, s).
     */
    @Override
    public void notifySingleSuccess(String filePath, int currentIndex, FileTransferCallback callback, int totalNum,
            long totalSize) {
        if (callback == null) {
            Log.w(TAG, "notifyFileTransportUtilsSingleSuccess. callback is null");
            return;
        }

        callback.onSingleSuccess(filePath, totalNum, currentIndex, totalSize);
    }

    /**
     * Business type 4 also releases the Wi-Fi P2P channel before the key is removed. Removing a
     * key that is absent from a ConcurrentHashMap has no effect.
     */
    @Override
    public void removeTransport(int businessType) {
        TextHelper.logDebugStringInt("removeTransportMap, businessType : ", businessType, TAG);
        if (fileTransportMap == null) {
            SinkLogHelper.logErrorWithCode("removeTransportMap but mFileTransportMap is null, businessType = ",
                    businessType, TAG);
            return;
        }

        if (businessType == 4) {
            if (nfcShareCallback != null) {
                nfcShareCallback.onWifiP2pPhyChannelRelease();
            } else {
                LogUtils.logInfo(TAG, "mNfcShareCallback is null on file share business.");
            }
        }

        fileTransportMap.remove(businessType);
    }

    /**
     * Only the single FileInput passed in is reported; its own callback, path and type are used.
     */
    @Override
    public void notifyStart(FileInput fileInputs) {
        if (fileInputs == null) {
            Log.e(TAG, "notifyFileTransportStart. inputs[0] is null");
            return;
        }
        FileTransferCallback callback = fileInputs.callback;

        if (callback == null) {
            Log.w(TAG, "notifyFileTransportStart. callback is null");
            return;
        }
        callback.onStart(fileInputs.path, fileInputs.type);
    }

    @Override
    public void notifyProgress(FileInput fileInputs, long finishSize, long totalSize, int finishNum, int totalNum) {
        if (fileInputs == null) {
            Log.e(TAG, "notifyFileTransportProgress. inputs[0] is null");
            return;
        }
        FileTransferCallback callback = fileInputs.callback;

        if (callback == null) {
            Log.w(TAG, "notifyFileTransportProgress. callback is null");
            return;
        }

        callback.onProgress(fileInputs.path, finishSize, totalSize, finishNum, totalNum);
    }

    /**
     * The code is adjusted before the null check. Only the listed negative codes reach the caller;
     * 0 and any other value are only logged. For example, a download that reports -1 while
     * downloadCancelled is true becomes -5, is passed to onResult, and then the partial file is
     * deleted.
     */
    @Override
    public void notifyResult(int resultType, int resultCode, String filePath, FileTransferCallback callback, int busiType) {
        resultCode = adjustResultCode(resultType, resultCode);
        if (callback == null) {
            LogUtils.checkModuleLoggable(TAG);
            return;
        }
        switch (resultCode) {
            case -11:
            case -10:
            case -9:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                callback.onResult(filePath, resultCode, busiType);
                if (resultType == RESULT_TYPE_DOWNLOAD) {
                    deleteFile(filePath);
                }
                break;
            default:
                Log.e(TAG, TextHelper.concatStringInt("notifyFileTransportResultToCaller. error resultCode : ", resultCode));
                break;
        }
    }

    /**
     * cancel the file transport of the business type
     * 
     * @param businessType business type
     */
    public synchronized void cancelFileTransport(int businessType) {
        if (fileTransportMap == null) {
            Log.e(TAG, "cancelFileTransport but mFileTransportMap is null, businessType = " + businessType);
            return;
        }
        if (!fileTransportMap.containsKey(businessType)) {
            Log.e(TAG, "cancelFileTransport but mFileTransportMap don not contain, businessType = " + businessType);
            return;
        }

        fileTransportMap.get(businessType).cancel();
        removeTransport(businessType);
    }

    /**
     * The outcome of deleteFileSafely is only logged; a failed delete is not reported to the
     * caller.
     */
    public void deleteFile(String filePath) {
        if (filePath == null) {
            Log.e(TAG, "deleteFile filePath is null");
            return;
        }

        boolean deleteSuccess = FileNameUtils.deleteFileSafely(filePath);
        if (deleteSuccess) {
            LogUtils.logInfo(TAG, "file exists, delete success");
        } else {
            Log.w(TAG, "file does not exist, not need to delete");
        }
    }

    /**
     * here will change result code to error type for nfc canceled
     * @param resultType notify error for upload or download
     * @param resultCode notify error code
     * @return resultCode
     */
    public int adjustResultCode(int resultType, int resultCode) {
        if (resultCode == -1) {
            if ((resultType == RESULT_TYPE_UPLOAD && uploadCancelled)
                    || (resultType == RESULT_TYPE_DOWNLOAD && downloadCancelled)) {
                resultCode = -5;
            } else {
                LogUtils.checkModuleLoggable(TAG);
            }
        }
        return resultCode;
    }

    /**
     * The head of a queue stays in place until its result message arrives, so this is also true
     * while a batch is still running.
     */
    public boolean hasPendingRequest() {
        return !uploadQueue.isEmpty() || !downloadQueue.isEmpty();
    }

    public boolean handleDownloadRequest() {
        // On syratec the download runs over the server session opened in startDownload. This path
        // reports success without touching the queue.
        if (isSyratec) {
            LogUtils.logInfo(TAG, "support syratec and not to handleFileDownloadRequest by socket");
            return true;
        }
        LogUtils.logInfo(TAG, "handleFileDownloadRequest enter by socket");
        // The batch is peeked, not removed; MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT polls it. The
        // method returns false when the queue is empty or its head is null or empty.
        if (!downloadQueue.isEmpty()) {

            final FileInput[] downloadInputs = downloadQueue.peek();
            if (downloadInputs != null && downloadInputs.length > 0) {
                LogUtils.logInfo(TAG, "handleFileDownloadRequest: " + " sending downloadInputs to DownloadManager."
                        + " curr downloadQueSize: " + downloadQueue.size());
                // The Payload reads fileServer at this moment, so the server must already be
                // configured by MESSAGE_HANDOFF_REMOTESERVER_START.
                FileDownloader.getInstance().handleDownloadRequest(downloadInputs,
                        new Payload(fileServer.getServerIp(), fileServer.getServerPort()));
                isRealDownloading = true;
                return true;
            }
        } else {
            Log.w(TAG, "handleFileDownloadRequest: empty queue ");
        }
        return false;
    }

    /**
     * progress is the number of files of the head batch that were already sent, and only the rest
     * is transferred. The full batch is saved for resuming before it is trimmed. Returns false
     * when nothing was launched, and handlePendingRequest then tries the download queue.
     */
    public boolean handleUploadRequest(int progress) {
        LogUtils.logInfo(TAG, "handleFileUploadRequest enter. ");
        if (!uploadQueue.isEmpty()) {
            // step 1, get fileUploadInputs
            FileInput[] fileUploadInputs = null;
            if (!uploadQueue.isEmpty()) { // first new coming upload request will start from here.
                // The head is peeked and stays queued until MESSAGE_HANDOFF_FILE_UPLOAD_RESULT
                // removes it.
                fileUploadInputs = uploadQueue.peek();
                setUploadDataForContinue(fileUploadInputs); // set for continue to upload
            } else {
                fileUploadInputs = getUploadDataForContinue();
            }

            if (progress == 0) { // new upload task
                setUploadDataForContinue(fileUploadInputs);// store for continue from break point use
            } else { // continue use only
                if (fileUploadInputs == null || fileUploadInputs.length == 0) {
                    Log.w(TAG, "handleFileUploadRequest: fileUploadInputs is null !");
                    fileUploadInputs = null;
                } else if (progress >= fileUploadInputs.length) {
                    Log.w(TAG, "handleFileUploadRequest: Invalid progress value ");
                    fileUploadInputs = new FileInput[0];
                } else {
                    // Copies the unsent tail. For example, a batch of 5 with progress 2 becomes a
                    // 3-element array holding entries 2, 3 and 4.
                    FileInput[] decreaseInputs = new FileInput[fileUploadInputs.length - progress];
                    for (int i = progress; i < fileUploadInputs.length; ++i) {
                        decreaseInputs[i - progress] = fileUploadInputs[i];
                    }
                    fileUploadInputs = decreaseInputs;
                }
            }
            // step 2, if fileUploadInputs not null, then handle file upload request.
            if (fileUploadInputs != null && fileUploadInputs.length > 0) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                        "handleFileUploadRequest: " + " sending uploadInputs to UploadManager." + " curr uploadQueSize: ")
                        .append(uploadQueue.size()).append("  fileUploadInputs.length:"), fileUploadInputs.length, TAG);

                // On the socket path the P2P channel is opened before the uploader connects to the
                // server that fileServer describes.
                if (!isSyratec) {
                    if (nfcShareCallback != null) {
                        nfcShareCallback.onWifiP2pPhyChannel();
                    }

                    if (fileServer != null) {
                        HandoffFileUploader.getInstance().handleUploadRequest(fileUploadInputs, progress,
                                new Payload(fileServer.getServerIp(), fileServer.getServerPort()));
                    }
                } else {
                    LogUtils.logInfo(TAG, "handleFileUploadRequest by Syratec. ");

                    // On syratec a client session is opened; UploadSessionListener receives the
                    // batch and progress and goes on once the session is ready.
                    ChannelConfig sessionInfo = new ChannelConfig(peerDeviceId,
                            "com.huawei.pcassistant.nfc-share-session",
                            ChannelType.DEFAULT_CHANNEL, busiTypes);
                    SessionServerManager.createClientSession(sessionInfo,
                            new UploadSessionListener(this, sessionInfo, fileUploadInputs, progress));
                }
                // Set on both paths, so server-start and continue messages are ignored until the
                // upload result arrives.
                isRealUploading = true;
                return true;
            }
        } else {
            Log.w(TAG, "handleFileUploadRequest: empty queue ");
        }
        return false;
    }

    /**
     * Chooses the next step after a result, a server start or a continue message. With nothing
     * pending, the socket path releases P2P. With syratec, or with a configured server and a
     * callback, the pending work runs. Otherwise the server start is requested again.
     */
    public void handlePendingRequest() {
        LogUtils.logInfo(TAG, "handlePendingFileTransferRequest uploadQ " + uploadQueue.size() + " downloadQ "
                + downloadQueue.size());
        // This early return needs the callback to be set; with a null callback and empty queues
        // the code goes on to the checks below.
        if (!hasPendingRequest() && nfcShareCallback != null) {
            Log.e(TAG, "has no pending request and mNfcShareCallback is not null.");
            if (!isSyratec) {
                nfcShareCallback.onWifiP2pPhyChannelRelease();
            }
            return;
        }
        if (isSyratec || (fileServer.isConfigured() && nfcShareCallback != null)) {
            // Upload takes priority: the download queue is only tried when handleUploadRequest
            // returns false. The stored progress is used once and then set back to 0, so a resume
            // applies only to this attempt.
            if (!handleUploadRequest(nfcShareCallback != null ? nfcShareCallback.getProgress() : 0)) {
                handleDownloadRequest();
            }
            if (nfcShareCallback != null) {
                nfcShareCallback.setProgress(0);
            }
        } else {
            Log.w(TAG, "handlePendingFileTransferRequest: sendRequestToStartHttpFileServer again");
            sendControlCmd();
        }
    }

    /**
     * A request that arrives while another batch is queued is logged and then discarded, not
     * queued. On the syratec path the session is opened later, through handlePendingRequest. On
     * the socket path the batch either starts at once or waits for the server-start message.
     */
    public void startUpload(FileInput[] fileUploadInputs) {
        if (hasPendingRequest()) {
            Log.w(TAG, "judgeAndReadyFileUploadCondition. Last File transport request is going, launch transport after it finish ");
        } else {
            uploadQueue.add(fileUploadInputs);
            if (isSyratec) {
                LogUtils.logInfo(TAG, "judgeAndReadyFileUploadCondition sendServerControlCmd on Syratec ");
                // Any earlier timeout is removed before a new one is posted, so only one countdown
                // is pending and it starts again. MESSAGE_HANDOFF_REMOTESERVER_START removes it
                // when the server answers.
                handler.removeMessages(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT);
                handler.sendEmptyMessageDelayed(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT, DISCOVERY_TIMEOUT);
                sendControlCmd();
            } else {
                LogUtils.logInfo(TAG, "judgeAndReadyFileUploadCondition: isServerStarted");
                if (nfcShareCallback != null) {
                    nfcShareCallback.onWifiP2pPhyChannel();
                }

                // For first time start file scenario on pc
                if (fileServer != null && !fileServer.isConfigured()) {
                    LogUtils.logInfo(TAG, "judgeAndReadyFileUploadCondition. remote server is not start");
                    handler.removeMessages(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT, DISCOVERY_TIMEOUT);
                    sendControlCmd();
                } else {
                    handleUploadRequest(0);
                }
            }
        }
    }

    /**
     * Follows the same rules as startUpload. On syratec, however, the server session is created
     * before the command is sent, so it already exists when the peer's answer arrives.
     */
    public void startDownload(FileInput[] downloadInputs) {
        if (hasPendingRequest()) {
            Log.w(TAG, "judgeAndReadyFileUploadCondition. Last File transport request is going, launch transport after it finish ");
        } else {
            downloadQueue.add(downloadInputs);
            if (this.isSyratec) {
                LogUtils.logInfo(TAG, "judgeAndReadyFileDownloadCondition sendServerControlCmd on Syratec ");
                handler.removeMessages(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT);
                // Download over syratec waits START_SERVER_TIMEOUT (20 s); every other path waits
                // DISCOVERY_TIMEOUT (1.5 s).
                handler.sendEmptyMessageDelayed(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT,
                        START_SERVER_TIMEOUT);
                String sessionId = "com.huawei.pcassistant.nfc-share-session";
                // businessType 10 selects the second session label; every other value uses the
                // first.
                if (businessType == 10) {
                    sessionId = "com.huawei.pcassistant.ailife-share-session";
                }
                ChannelConfig sessionInfo = new ChannelConfig(peerDeviceId, sessionId, ChannelType.DEFAULT_CHANNEL,
                        FileTransportManager.busiTypes);
                SessionServerManager.createServerSession(sessionInfo, new DownloadSessionListener(this, sessionInfo));
                sendControlCmd();
            } else {
                LogUtils.logInfo(TAG, "judgeAndReadyFileDownloadCondition sendServerControlCmd on Socket ");
                if (nfcShareCallback != null) {
                    nfcShareCallback.onWifiP2pPhyChannel();
                }

                // For first time start file scenario on pc
                if (!fileServer.isConfigured()) {
                    LogUtils.logInfo(TAG, "judgeAndReadyFileUploadCondition. remote server is not start");
                    handler.removeMessages(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT,
                            DISCOVERY_TIMEOUT);
                    // These are the same values sendControlCmd sends, as separate values.
                    int ctrlCode = CTRL_CODE_REQ_START_FILE_SERVER;
                    int connType = CONN_TYPE_SERVER_TO_CLIENT;
                    TextHelper.logDebugBuilderInt(
                            TextHelper.buildFiveParts("judgeAndReadyFileUploadCondition: CTRL_CODE : ", ctrlCode,
                                    " CONN_TYPE: ", connType, " BUSI_TYPE : "), businessType, TAG);
                    if (nfcShareCallback != null) {
                        nfcShareCallback.onSendCmd(ctrlCode, connType, businessType);
                    }
                } else {
                    handleDownloadRequest();
                }
            }
        }
    }

    /**
     * businessType is set before the message is posted, so the sendControlCmd that follows on the
     * handler thread carries the new value. The handler ignores a null input.
     */
    public void postDownloadRequest(FileInput downloadInput, int actualBusinessType) {
        if (handler == null) {
            Log.e(TAG, "mFileTransportHandler is null");
            return;
        }
        this.businessType = actualBusinessType;
        final Message fileDownloadRequestMsg = handler
                .obtainMessage(MESSAGE_HANDOFF_SINGLE_FILE_DOWNLOAD_REQUEST, downloadInput);
        handler.sendMessage(fileDownloadRequestMsg);
    }

    /**
     * Returns a fresh copy, so changes by the caller do not alter the stored batch; returns null
     * when nothing has been stored.
     */
    private FileInput[] getUploadDataForContinue() {
        if (uploadDataForContinue == null) {
            Log.e(TAG, "getmUploadDataForContinue mUploadDataForContinue is null !");
            return null;
        }
        return uploadDataForContinue.clone();
    }

    /**
     * A null argument is ignored and the previously stored batch is kept.
     */
    public void setUploadDataForContinue(FileInput[] uploadData) {
        if (uploadData == null) {
            Log.e(TAG, "setmUploadDataForContinue mUploadDataForContinue is null !");
            return;
        }
        uploadDataForContinue = uploadData.clone();
    }

    /**
     * The transporter is registered under key 7 and is built directly from the given socket. It is
     * launched before the map entry is added, so for a short time it runs without being in
     * fileTransportMap.
     */
    public void launchFileTransport(FileInput[] fileInputs, int busiType, Socket serverSocket) {
        // here judge business type, create for new socket and launch task
        LogUtils.logInfo(TAG, "launchFileTransport busiType = 7");
        if (fileInputs == null || fileInputs[0] == null) {
            Log.e(TAG, "launchFileTransport fileInputs is invalid !!!");
            return;
        }

        if (fileTransportMap == null) {
            Log.e(TAG, "launchFileTransport mFileTransportMap is null !!!");
            return;
        }

        if (fileTransportMap.containsKey(7)) {
            Log.e(TAG, "launchFileTransport but business type already work !!!");
            return;
        }

        TransferListener fileTransportUtils = new HandoffFileTransporter(7, serverSocket, context, true);
        fileTransportUtils.launch(fileInputs);
        fileTransportMap.putIfAbsent(7, fileTransportUtils);
    }

    /**
     * Returns false without launching when the inputs are invalid or the business type is already
     * busy. In that case the caller still holds transUtils and must release it, as the session
     * callbacks below do.
     */
    public synchronized boolean startFileTransport(FileInput[] fileInputs, int busiType, TransferListener transUtils) {
        // here judge business type, create for new socket and launch task
        LogUtils.logInfo(TAG, "startFileTransport busiType = " + busiType);
        if (fileInputs == null || fileInputs[0] == null) {
            Log.e(TAG, "startFileTransport fileInputs is invalid !!!");
            return false;
        }

        if (transUtils == null) {
            Log.e(TAG, "launchFileTransport fileTransportUtils is invalid !!!");
            return false;
        }

        if (fileTransportMap == null) {
            Log.e(TAG, "startFileTransport mFileTransportMap is null !!!");
            return false;
        }

        if (fileTransportMap.containsKey(busiType)) {
            Log.e(TAG, "startFileTransport but business type already work !!!");
            return false;
        }

        transUtils.launch(fileInputs);
        fileTransportMap.putIfAbsent(busiType, transUtils);
        return true;
    }

    /**
     * fileInput and trans must not be null. A null filePaths becomes an empty array, and
     * trans.offset is passed as the last argument.
     */
    public void reportTransportResult(int operationType, int resultCode, FileInput fileInput, FileTransferInfo trans) {
        reportFileTransportResult(operationType, resultCode, fileInput.path, fileInput.callback, fileInput.type,
                trans.filePaths == null ? new String[0] : Arrays.copyOf(trans.filePaths, trans.filePaths.length),
                trans.totalLength, trans.offset);
    }

    /**
     * Order of steps: adjust the code, send the statistics entry, post the result message that
     * advances the queue, then notify the caller. The queue therefore moves on even when no
     * callback exists. The entry's business type is only set for types 8 to 11.
     */
    public void reportFileTransportResult(int resultType, int resultCodeInt, String filePath,
                                           FileTransferCallback callback, int busiType, String[] filePaths,
                                           long totalFileSize, long totalTransDuration) {
        resultCodeInt = adjustResultCode(resultType, resultCodeInt);
        int transType;
        switch (resultType) {
            case RESULT_TYPE_UPLOAD:
                transType = 0;
                break;
            case RESULT_TYPE_DOWNLOAD:
                transType = 1;
                break;
            default:
                // An unknown resultType is still reported, with transType -1, and the message
                // posted below then reaches the handler's default case.
                transType = -1;
                Log.e(TAG, TextHelper.concatStringInt("reportFileTransportResult. error resultType : ", resultType));
                break;
        }
        FileTransReportEntry entry = new FileTransReportEntry();
        entry.transType = transType;
        entry.resultCode = resultCodeInt;
        if (filePaths != null) {
            entry.filePaths = Arrays.copyOf(filePaths, filePaths.length);
        }
        if (busiType == 8 || busiType == 9) {
            entry.businessType = "IMAGE";
        }
        if (busiType == 10 || busiType == 11) {
            entry.businessType = "DOCUMENT";
        }
        entry.totalFileSize = totalFileSize;
        entry.totalTransDuration = totalTransDuration;
        BdReporter.getInstance().reportFileTransResult(entry);

        if (handler != null) {
            // The result type doubles as the message code, so 4 and 5 reach the upload and
            // download result cases; arg1 carries the code for logging.
            Message resultMsg = handler.obtainMessage(resultType);
            resultMsg.arg1 = resultCodeInt;
            handler.sendMessage(resultMsg);
        }

        // Without a FileTransferCallback, the image download hook is fired once and businessType
        // goes back to 3.
        if (callback == null) {
            if(imageDownloader != null) {
                TextHelper.logDebugStringInt("download pc image finish resultCodeInt: ", resultCodeInt, TAG);
                businessType = 3;
                imageDownloader.onFinish();
                imageDownloader = null;
            }

            LogUtils.checkModuleLoggable(TAG);
            return;
        }
        // For example, 0 calls onSuccess; -3 for a download calls onResult and then deletes
        // filePath; -7 calls onResult and is logged as an error, and no file is deleted.
        switch (resultCodeInt) {
            case 0: // means the file has been transported
                callback.onSuccess(filePath, busiType, totalFileSize);
                break;
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                callback.onResult(filePath, resultCodeInt, busiType);
                if (resultType == RESULT_TYPE_DOWNLOAD) {
                    deleteFile(filePath);
                }
                break;
            default:
                callback.onResult(filePath, resultCodeInt, busiType);
                final String errStr = "notifyFileTransportResultToCaller. error resultCode : " + resultCodeInt;
                Log.e(TAG, errStr);
                break;
        }
    }

    /**
     * Without nfcShareCallback nothing is sent, but any timeout the caller armed still runs and
     * clears the queues.
     */
    public void sendControlCmd() {
        ChannelMessage cmd = new ChannelMessage();
        cmd.ctrlCode = CTRL_CODE_REQ_START_FILE_SERVER;
        cmd.connType = CONN_TYPE_SERVER_TO_CLIENT;
        cmd.busiType = businessType;
        TextHelper.logDebugBuilderInt(
                TextHelper.startBuilder("judgeAndReadyFileUploadCondition: CTRL_CODE : ").append(cmd.ctrlCode)
                        .append(" CONN_TYPE: ").append(cmd.connType).append(" BUSI_TYPE : "), cmd.busiType, TAG);
        if (nfcShareCallback != null) {
            nfcShareCallback.onSendCmd(cmd);
        }
    }

    /**
     * With no channel, the fixed status message is sent through DragFileManager and the transfer
     * is closed. Otherwise the channel is wrapped in a ChannelHolder and given to the callback;
     * without a callback it returns false and the channel is not used.
     */
    private boolean checkSessionForSend(Channel sessionChannel, ChannelHolder.Callback filetransfer) {
        if (sessionChannel == null) {
            Log.e(TAG, "checkSessionForSend: sessionChannel is null.");
            DragFileManager.sendToChannel((short) 200, Integer.toString(2).getBytes(StandardCharsets.UTF_16LE));
            DragFileManager.closeTransfer();
            return false;
        }
        ChannelHolder holder = new ChannelHolder(sessionChannel);
        if (filetransfer != null) {
            filetransfer.onReady(holder);
            return true;
        }
        Log.e(TAG, "checkSessionForSend: filetransfer is null!");
        return false;
    }

    /**
     * Same as checkSessionForSend, except that a missing channel only closes the transfer and
     * sends no status message.
     */
    private boolean checkSessionForReceiver(Channel sessionChannel, ChannelHolder.Callback filetransfer) {
        if (sessionChannel == null) {
            Log.e(TAG, "checkSessionForReceiver: sessionChannel is null");
            DragFileManager.closeTransfer();
            return false;
        }
        ChannelHolder holder = new ChannelHolder(sessionChannel);
        if (filetransfer != null) {
            filetransfer.onReady(holder);
            return true;
        }
        Log.e(TAG, "checkSessionForReceiver: filetransfer is null!");
        return false;
    }

    /**
     * The session version chooses the transporter: 2 gives FileTransport and 4 gives
     * FileTransferSession. Any other version returns null, which makes startFileTransport return
     * false.
     */
    public static TransferListener createFileTransportUtil(FileTransportManager transportManager, ChannelConfig info,
        int businessType, Channel channel) {
        TransferListener utils = null;
        if (info.version == 2) {
            utils = new FileTransport(businessType, channel, transportManager.context);
        } else if (info.version == 4) {
            utils = new FileTransferSession(businessType, transportManager.context, channel);
        } else {
            Log.e(TAG, "getFileTransportUtil, invalid session type");
        }
        return utils;
    }

    public static void removeSessionChannel(FileTransportManager transportManager, String sessionId) {
        LogUtils.logInfo(TAG, "removeSessionChannelManager: " + sessionId);
        SessionServerManager.removeManager(sessionId);
    }

    /**
     * Every queue and flag change in the manager happens here or in methods called from here, all
     * on the HandoffThread looper, so the changes run one after another.
     */
    public final class FileTransportHandler extends Handler {

        public FileTransportHandler(Looper looper) {
            // No Handler.Callback is given, so every message is handled by handleMessage below.
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            final Object msgObj = msg.obj;
            switch (msg.what) {
                case MESSAGE_HANDOFF_SINGLE_FILE_UPLOAD_REQUEST:
                    if (msgObj == null || !(msgObj instanceof FileInput)) {
                        Log.w(TAG, "MESSAGE_HANDOFF_SINGLE_FILE_UPLOAD_REQUEST msgObj is null");
                        return;
                    }
                    final FileInput fileTransportInput = (FileInput) msgObj;
                    if (fileTransportInput.path == null) {
                        Log.w(TAG, "MESSAGE_HANDOFF_SINGLE_FILE_UPLOAD_REQUEST invalid file upload input");
                        return;
                    }
                    SinkLogHelper.appendAndLog(
                            TextHelper.startBuilder("handle MESSAGE_HANDOFF_SINGLE_FILE_UPLOAD_REQUEST msg, filePath is "),
                            fileTransportInput.path,
                            TAG);
                    // A single request is wrapped as a one-element batch so that it follows the
                    // same path as multi-file requests.
                    final FileInput[] fileUploadInputs = new FileInput[]{fileTransportInput};
                    startUpload(fileUploadInputs);
                    break;
                case MESSAGE_HANDOFF_SINGLE_FILE_DOWNLOAD_REQUEST:
                    if (msgObj != null && msgObj instanceof FileInput) {
                        String filePath = ((FileInput) msgObj).path;
                        if (filePath == null) {
                            Log.w(TAG, "MESSAGE_HANDOFF_FILE_DOWNLOAD_REQUEST invalid file download Input");
                            return;
                        }
                        SinkLogHelper.appendAndLog(
                            TextHelper.startBuilder("handle MESSAGE_HANDOFF_SINGLE_FILE_DOWNLOAD_REQUEST file path  "),
                            filePath, TAG);
                        FileInput[] downloadInputs = new FileInput[] {((FileInput) msgObj)};
                        startDownload(downloadInputs);
                    } else {
                        Log.w(TAG, "MESSAGE_HANDOFF_FILE_DOWNLOAD_REQUEST msgObj is null");
                    }
                    break;
                // The whole queue is cleared, the head included, so the later upload result finds
                // nothing to poll and logs a warning. The flag makes the uploader's -1 count as a
                // cancel.
                case MESSAGE_HANDOFF_CANCEL_FILE_UPLOAD_REQUEST:
                    LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_CANCEL_FILE_UPLOAD_REQUEST");
                    uploadQueue.clear();

                    uploadCancelled = true;
                    HandoffFileUploader.getInstance().closeUploadChannel();

                    break;
                case MESSAGE_HANDOFF_CANCEL_FILE_DOWNLOAD_REQUEST:
                    LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_CANCEL_FILE_UPLOAD_REQUEST");
                    downloadQueue.clear();

                    downloadCancelled = true;
                    FileDownloader.getInstance().cancelDownload();

                    break;
                // Removes the finished batch and resets the flags and the server. On the socket
                // path, handlePendingRequest then finds fileServer unconfigured and requests the
                // server again for the next batch.
                case MESSAGE_HANDOFF_FILE_UPLOAD_RESULT:
                    TextHelper.logDebugBuilderInt(new StringBuilder().append("handle MESSAGE_HANDOFF_FILE_UPLOAD_RESULT retCode: "), msg.arg1, TAG);

                    FileInput[] uploadInputs = uploadQueue.pollFirst();
                    if (uploadInputs == null) {
                        Log.w(TAG, "current element in M_FILE_UPLOAD_REQUESTS_QUEUE is null");
                    }

                    uploadCancelled = false;
                    isRealUploading = false;

                    fileServer.reset();

                    handlePendingRequest();
                    break;
                case MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT:
                    TextHelper.logDebugBuilderInt(new StringBuilder().append("handle MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT retCode "), msg.arg1, TAG);

                    FileInput[] downloadInputs = downloadQueue.pollFirst();
                    if (downloadInputs == null) {
                        Log.w(TAG, "current element in M_FILE_UPLOAD_REQUESTS_QUEUE is null");
                    }

                    isRealDownloading = false;
                    downloadCancelled = false;

                    fileServer.reset();

                    handlePendingRequest();
                    break;

                // The timeout is cancelled first, so a late reply can no longer clear the queues.
                // If a transfer is already running, the new server is only stored.
                case MESSAGE_HANDOFF_REMOTESERVER_START:
                    LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_REMOTESERVER_START");
                    removeMessages(MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT);

                    fileServer.setServer(msg.arg1, msg.arg2);

                    if (isRealDownloading || isRealUploading) {
                        Log.e(TAG, new StringBuilder().append("isFileRealDownloading:").append(isRealDownloading).append(" isFileRealUploading:").append(isRealUploading).toString());
                    } else {
                        handlePendingRequest();
                    }
                    break;

                case MESSAGE_HANDOFF_CONTINUE_PENDING_REQUEST:
                    // Ignored while a transfer is running, so it cannot start a second batch
                    // alongside the first.
                    if (!isRealDownloading && !isRealUploading) {
                        handlePendingRequest();
                    }
                    break;
                case MESSAGE_HANDOFF_MULTI_FILE_UPLOAD_REQUEST:
                    if (msgObj == null || !(msgObj instanceof FileInput[])) {
                        Log.w(TAG, "MESSAGE_HANDOFF_MULTI_FILE_UPLOAD_REQUEST msgObj is null");
                        return;
                    }
                    final FileInput[] multiFileInputs = (FileInput[]) msgObj;
                    if (multiFileInputs.length < 1) {
                        Log.w(TAG, "MESSAGE_HANDOFF_MULTI_FILE_UPLOAD_REQUEST invalid file upload input");
                        return;
                    }
                    LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_MULTI_FILE_UPLOAD_REQUEST msg, file num is "
                                    + multiFileInputs.length);
                    startUpload(multiFileInputs);
                    break;
                case MESSAGE_HANDOFF_MULTI_FILE_DOWNLOAD_REQUEST:
                    if (msgObj == null || !(msgObj instanceof FileInput[])) {
                        Log.w(TAG, "MESSAGE_HANDOFF_MULTI_FILE_DOWNLOAD_REQUEST msgObj is null");
                        return;
                    }
                    final FileInput[] multiFileDownloadInputs = (FileInput[]) msgObj;
                    if (multiFileDownloadInputs.length < 1) {
                        Log.w(TAG, "MESSAGE_HANDOFF_MULTI_FILE_DOWNLOAD_REQUEST invalid file upload input");
                        return;
                    }
                    LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_MULTI_FILE_DOWNLOAD_REQUEST msg, file num is "
                            + multiFileDownloadInputs.length);
                    startDownload(multiFileDownloadInputs);
                    break;
                // Full reset: both queues are cleared and any running transfer is stopped. Because
                // the queues are empty, the later result message starts nothing.
                case MESSAGE_HANDOFF_FILE_UPLOAD_CONNECTION_ISSUE_101:
                case MESSAGE_HANDOFF_FILE_DOWNLOAD_CONNECTION_ISSUE:
                    fileServer.reset();
                    uploadQueue.clear();
                    downloadQueue.clear();
                    if (isRealUploading) {
                        HandoffFileUploader.getInstance().closeUploadChannel();
                    }

                    if (isRealDownloading) {
                        FileDownloader.getInstance().cancelDownload();
                    }
                    break;
                // Unlike the case above, the queues are kept, so the result message that follows
                // the stopped transfer can run the next queued batch.
                case MESSAGE_HANDOFF_FILE_UPLOAD_CONNECTION_ISSUE_102:
                    fileServer.reset();
                    if (isRealUploading) {
                        HandoffFileUploader.getInstance().closeUploadChannel();
                    }

                    if (isRealDownloading) {
                        FileDownloader.getInstance().cancelDownload();
                    }
                    break;
                // Fires when the peer did not answer the server request within the timeout. Queued
                // work is dropped and the error is passed to the share callback; the
                // running-transfer flags are not touched.
                case MESSAGE_HANDOFF_FILE_TRANS_SERVER_START_TIMEOUT:
                    fileServer.reset();
                    uploadQueue.clear();
                    downloadQueue.clear();
                    if (nfcShareCallback != null) {
                        nfcShareCallback.sendTransportError("server start timeout");
                        nfcShareCallback.resetTransfer();
                    }
                    break;

                default:
                    Log.e(TAG, TextHelper.startBuilder("Unknown message what for FileTransportHandler: ")
                            .append(msg.what).toString());
                    break;
            }
        }
    }

    /**
     * Send session listener
     *
     */
    public final class SendSessionCallback implements ChannelBase.ChannelCallback {
        public TransferListener transportUtil;
        public ChannelConfig sessionInfo;
        public FileInput[] inputs;
        public int busiType = 7;
        public ChannelHolder.Callback callback;

        public SendSessionCallback(ChannelConfig sessionInfo, FileInput[] inputs, ChannelHolder.Callback filetransfer) {
            this.sessionInfo = sessionInfo;
            this.inputs = inputs;
            this.callback = filetransfer;
        }

        @Override
        public final void onChannelOpened(Channel sessionChannel) {
            LogUtils.logInfo(TAG, "launchFileSend onSessionOpened.");
            if (!checkSessionForSend(sessionChannel, callback)) {
                return;
            }

            // This may be null for an unknown session version; startFileTransport then rejects it.
            transportUtil = createFileTransportUtil(FileTransportManager.this, sessionInfo, busiType,
                sessionChannel);

            if(!startFileTransport(inputs, busiType, transportUtil)) {
                // The map entry is cancelled only if it is this transporter, so a transporter
                // already registered under type 7 by another session keeps running.
                if (fileTransportMap != null && fileTransportMap.get(busiType) == transportUtil) {
                    cancelFileTransport(busiType);
                }
                transportUtil = null;
                SessionServerManager.removeManager(sessionInfo.label);
                Log.e(TAG, "sending file startFileTransport failure.");
                return;
            }
            // The sink is attached only after registration has succeeded, so no bytes reach a
            // transporter that was rejected.
            sessionChannel.addSink(new ByteChannel.DataSink() {
                @Override
                public void write(byte[] bytes, int start, int length) {
                    if (transportUtil != null) {
                        transportUtil.onBytes(bytes);
                    }
                }
            });
        }

        @Override
        public final void onClosed() {
            LogUtils.logInfo(TAG, "launchFileSend, session closed.");
            DroppableHandler.setDropping(false);
            if (transportUtil != null) {
                transportUtil.onDone();
            }
            transportUtil = null;
            cancelFileTransport(busiType);
        }

        @Override
        public final void onError(int errCode, String errMsg) {
            if (transportUtil != null) {
                transportUtil.onMessageType(errCode);
            }
        }
    }

    /**
     * Receive session listener
     *
     */
    public final class ReceiveSessionCallback implements ChannelBase.ChannelCallback{
        public TransferListener transportUtil;
        public ChannelConfig sessionInfo;
        public FileInput[] inputs;
        public int busiType = 7;
        public ChannelHolder.Callback callback;

        public ReceiveSessionCallback(ChannelConfig sessionInfo, FileInput[] inputs, ChannelHolder.Callback filetransfer) {
            this.sessionInfo = sessionInfo;
            this.inputs = inputs;
            this.callback = filetransfer;
        }

        @Override
        public final void onChannelOpened(Channel sessionChannel) {
            LogUtils.logInfo(TAG, "launchFileReceiver onSessionOpened.");
            if (!checkSessionForReceiver(sessionChannel, callback)) {
                return;
            }

            transportUtil = createFileTransportUtil(FileTransportManager.this, sessionInfo, busiType,
                sessionChannel);

            if(!startFileTransport(inputs, busiType, transportUtil)) {
                // If this transporter is the one registered, it is released and cancelled;
                // otherwise only the local reference is dropped, so the registered entry is left
                // alone.
                if (fileTransportMap != null && fileTransportMap.get(busiType) == transportUtil) {
                    releaseTransport();
                } else {
                    transportUtil = null;
                }
                SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
                Log.e(TAG, "receiving file startFileTransport failure.");
                return;
            }
            sessionChannel.addSink(new ByteChannel.DataSink() {
                @Override
                public void write(byte[] bytes, int start, int length) {
                    if (transportUtil != null) {
                        transportUtil.onBytes(bytes);
                    }
                }
            });
        }

        @Override
        public final void onClosed() {
            LogUtils.logInfo(TAG, "launchFileReceiver, session closed.");
            DroppableHandler.setDropping(false);
            if (transportUtil != null) {
                transportUtil.onDone();
            }
            releaseTransport();
        }

        @Override
        public final void onStatus(int status) {
            releaseTransport();
        }

        @Override
        public final void onNames(String[] uris) {
            if (transportUtil != null) {
                transportUtil.onUris(uris);
            }
        }

        /**
         * The reference is cleared before the cancel, so sink writes arriving afterwards are
         * ignored. Calling it twice is harmless: the second cancel only logs.
         */
        public void releaseTransport() {
            transportUtil = null;
            cancelFileTransport(busiType);
        }
    }
}
