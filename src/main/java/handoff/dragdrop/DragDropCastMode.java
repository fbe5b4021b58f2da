/*
 * Runs one side of a drag-and-drop file transfer between this device and a peer, in either sending
 * or receiving mode. A SocketConnectionTask binds a server socket and hands it to one of the two
 * connection listeners. That listener announces the version, the port and either a drop position
 * or an empty message over mChannelDataListener. It then blocks in launchFileTransport until the
 * peer connects, and starts HandoffFileTransport with the send or receive callback. The callbacks
 * share this object's fields for progress, file counts, idle state and the restricted-file flag.
 * They drive the dialog manager and the UI handler, and they close the socket through
 * socketConnection.
 */
package handoff.dragdrop;

import app.handoff.dfx.BdReporter;
import handoff4.ChannelConfig;
import handoff.filetransfer.ConnectionCloser;
import app.device.DragReportState;
import app.device.HandoffUtils;
import handoff.auth2.HandoffDeviceAuthManager;
import app.handoff16.DragEventHandler;
import dragdrop.transfer.DragFileManager;
import util.LogUtils;
import app.metrics.ChannelDataListener;
import app.metrics.DragDropReportManager;
import model.DragAndDropReportEntry;
import app.handoff2.FileInput;
import app.handoff2.FileTransferCallback;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;

import android.app.Application;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DragDropCastMode {
    private static final String TAG = "handoff-DragDropCastModeBusiness";

    /**
     * Thread that binds the server socket; its listener decides whether this side sends or
     * receives.
     */
    public SocketConnectionTask socketTask;

    public String foregroundPackage;
    public long startTime;
    public long endTime;

    public String lastFileSuffix;
    /**
     * Byte total for the sending side; it is copied into each outgoing file's extraInfo and used
     * for the average-rate report.
     */
    public long totalLength;

    public int targetX;

    public OnehopAssistantService.ServiceHandler uiHandler;

    public boolean enabled = true;

    public boolean mIsModeSource = true;

    public final CastModeReceiverConnectionListener receiverListener;

    public final CastModeSenderConnectionListener senderListener;

    public final SendTransferListener sendTransferListener;

    public final ReceiveTransferListener receiveTransferListener;

    public final ConnectionCallbackAdapter connectionCallback;

    /**
     * Holds Integer.MIN_VALUE until SocketConnectionTask binds and stores the actual local port
     * here; sendPortToServer then sends this value.
     */
    public int port;

    /**
     * Offset passed to launchFileTransport by the receiver listener and forwarded to
     * notifyFileSizes.
     */
    public long transferOffset;

    public String storagePath;

    /**
     * Volatile because it is written from the socket thread and from transfer callbacks; true
     * means no transfer is running.
     */
    public volatile boolean mIsIdle;

    /**
     * Set when some dragged URIs were rejected as restricted; a success callback shows dialog
     * state 4 and then clears it.
     */
    public boolean mHasRestrictedFile;

    public boolean mIsTransFerStart;

    public boolean mIsPendingTransfer;

    /**
     * Last percentage from updateProgress, from 0 to 100 when transferred bytes never exceed the
     * total.
     */
    public int mProgress;

    public DragDropDialogMgrForCastMode mDragDropDialogMgr;

    public Application mAppContext;

    public ChannelConfig mChannelConfig;

    public ChannelDataListener mChannelDataListener;

    public long fileTotalNum;

    /**
     * Count of completed files: single-success callbacks store the zero-based index plus one, and
     * onStart resets it to 0.
     */
    public long currentIndex;

    /**
     * Closer for the current connection; set either by SocketConnectionTask or by
     * ConnectionCallbackAdapter, and cleared by closeConnection.
     */
    public ConnectionCloser socketConnection;

    /**
     * Whether the business channel passed the peer's challenge (command 247).
     */
    public boolean paused;

    /**
     * Droppable-event throttling state used by DragDropService (command 165).
     */
    public boolean mIsFirstDroppable = true;

    public boolean finished;

    public int mDroppableCount;

    public long fileCount;

    public volatile boolean fileTransferFinished;

    public DragDropCastMode() {
        startTime = 0l;
        endTime = 0l;
        lastFileSuffix = null;
        transferOffset = 0;
        port = Integer.MIN_VALUE;
        storagePath = null;
        mIsIdle = true;
        mHasRestrictedFile = false;
        mIsTransFerStart = false;
        mProgress = 0;
        foregroundPackage = null;
        sendTransferListener = new SendTransferListener();
        receiveTransferListener = new ReceiveTransferListener();
        connectionCallback = new ConnectionCallbackAdapter();
        receiverListener = new CastModeReceiverConnectionListener();
        senderListener = new CastModeSenderConnectionListener();
    }

    /**
     * Closes the connection first, then marks the mode idle, asks the UI handler to clear the
     * window state and dismisses the transfer dialog; each UI step is skipped when its target is
     * null.
     */
    public final void stateReset() {
        closeConnection();
        mIsIdle = true;
        if (null != uiHandler) {
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    OnehopSdkServiceMessage.MESSAGE_SEND_CLEAR_WINDSTATE.getMsgCode()));
        }
        if (mDragDropDialogMgr != null) {
            mDragDropDialogMgr.dismissTransferDialog();
        }
    }

    /**
     * Synchronized so the socket thread and callbacks cannot close the same closer twice; nulling
     * it after close makes repeated calls a no-op.
     */
    public final synchronized void closeConnection() {
        if (socketConnection != null) {
            socketConnection.close();
            socketConnection = null;
        }
    }

    public final void sendPortToServer(int port) {
        LogUtils.logInfo(TAG, "sendPortToServer port:" + port);
        // The payload is four big-endian bytes, the ByteBuffer default; for example port 8080 is
        // sent as 00 00 1F 90 with message type 10.
        ByteBuffer outputBuffer = ByteBuffer.allocate(4);
        outputBuffer.putInt(port);
        sendMessage(10, outputBuffer.array());
    }

    public final class SocketConnectionTask extends Thread {

        public ConnectionListener listener;

        public String host;

        public int port;

        public SocketConnectionTask(String ip, int port) {
            super.setName("SocketConnectionTask");
            this.host = ip;
            this.port = port;
        }

        /**
         * Binds through CollaborationUtils with the host stored as the holder's secret and the
         * requested port as its length, then reads the resulting ServerSocket back from the
         * holder.
         */
        @Override
        public final void run() {
            CharSecretHolder holder = new CharSecretHolder();
            holder.setSecret(host);
            holder.length = port;
            CollaborationUtils.bindServer(holder, 5, "7");

            ServerSocket serverSocket = holder.serverSocket;
            // A null socket means the bind failed; the listener gets onError and no closer is
            // installed.
            if (null == serverSocket) {
                LogUtils.logWarn(TAG, "serverSocket bind fail.");
                if (listener != null) {
                    listener.onError("serverSocket bind fail.");
                }
            } else {
                // Writes the outer field, not this thread's port, because the listeners call
                // sendPortToServer(port) with the outer value, so it must be set before
                // onConnected runs.
                DragDropCastMode.this.port = serverSocket.getLocalPort();
                // The closer only closes the server socket; closeConnection calls it later.
                socketConnection = () -> {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        LogUtils.logError(TAG, "close serverSocket fail.");
                    }
                };
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("serverSocket port: "),
                        DragDropCastMode.this.port, TAG);
                if (listener != null) {
                    // onConnected runs on this thread and blocks it in accept inside
                    // launchFileTransport.
                    listener.onConnected(serverSocket);
                }
            }
        }

    }

    public final class CastModeReceiverConnectionListener implements ConnectionListener {

        @Override
        public final void onConnected(ServerSocket serverSocket) {
            LogUtils.logInfo(TAG, "ReceiverFileConnectionListener onConnected");
            sendVersionToServer();
            sendPortToServer(port);
            sendMessage(4, app.handoff16.HandoffUtils.stringToUtf16Bytes(""));
            // Marks this side as the sink and busy before the blocking accept, so other code sees
            // a transfer in progress while waiting.
            mIsModeSource = false;
            mIsIdle = false;
            FileInput fileInput = new FileInput();
            fileInput.type = 1;
            fileInput.path = storagePath;
            fileInput.callback = receiveTransferListener;
            FileInput[] fileInputs = new FileInput[]{fileInput};
            launchFileTransport(serverSocket, fileInputs, transferOffset, fileTotalNum);
        }

        @Override
        public final void onError(String reason) {
            LogUtils.logWarn(TAG, "acceptFilesFromPhone code -1 reason2 " + reason);
            if (uiHandler != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(
                        OnehopSdkServiceMessage.MESSAGE_SEND_DRAG_EXCEPTION.getMsgCode(),
                        "socket bind fail"));
            }
            closeConnection();
            if (uiHandler != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(
                        OnehopSdkServiceMessage.MESSAGE_SEND_CLEAR_WINDSTATE.getMsgCode()));
            }
        }

    }

    /**
     * Blocks the calling thread in accept. If accept fails, it logs and resets the state.
     * fileInputs must hold at least one element, because an empty array throws at fileInputs[0].
     */
    public final void launchFileTransport(ServerSocket serverSocket, FileInput[] fileInputs,
            long transferredSize, long fileTotalNum) {
        Socket socket = null;
        try {
            // Blocks until the peer connects or the server socket is closed; closing it through
            // closeConnection makes accept throw and leaves socket null.
            socket = serverSocket.accept();
        } catch (IOException e) {
            LogUtils.logError(TAG, "socket accept fail.");
        }
        if (socket != null) {
            // Only the first element is checked; the accepted socket is closed, but the state is
            // not reset on this path.
            if (fileInputs == null || fileInputs[0] == null) {
                LogUtils.logError(TAG, "launchFileTransport fileInputs is invalid !!!");
                try {
                    socket.close();
                } catch (IOException e) {
                    LogUtils.logError(TAG, "Fail");
                }
            } else {
                // Sets mIsIdle to false and shows the dialog before the transport starts on the
                // accepted socket with service type 7.
                notifyFileSizes(transferredSize, fileTotalNum);
                HandoffFileTransport.getInstance().launchSocketTransport(fileInputs, 7, socket);
            }
        } else {
            LogUtils.logError(TAG, "socket accept fail.");
            // Accept failure: resets the state, which also closes the connection and dismisses the
            // dialog.
            stateReset();
        }
    }

    public final class CastModeSenderConnectionListener implements ConnectionListener {

        /**
         * Drop position sent to the peer in sendDropFile; callers set dropX and dropY before the
         * task runs.
         */
        public int dropX;

        public int dropY;

        @Override
        public final void onConnected(ServerSocket serverSocket) {
            LogUtils.logInfo(TAG, "SendFileConnectionListener onConnected");
            sendVersionToServer();
            sendPortToServer(port);
            sendDropFile(dropX, dropY);
            mIsModeSource = true;

            fileTotalNum = DragEventHandler.getInstance().mUriQueue.size();

            ArrayList<FileInput> fileInputsList = new ArrayList<>(8);
            List<String> invalidNamesList = new ArrayList<String>();

            int fileNum = DragEventHandler.getInstance().mUriQueue.size();

            processSendUris(fileInputsList, invalidNamesList);

            // With at least one allowed file the transfer starts; rejected names only set the
            // restricted flag, which the send success callback shows after the transfer.
            if (!fileInputsList.isEmpty()) {
                FileInput[] fileInputs = fileInputsList.toArray(new FileInput[0]);
                if (invalidNamesList.size() > 0) {
                    mHasRestrictedFile = true;
                    // This idle value is overwritten by notifyFileSizes once accept succeeds.
                    mIsIdle = true;
                }
                launchFileTransport(serverSocket, fileInputs, totalLength, fileNum);
            } else {
                LogUtils.logError(TAG, "SendFileConnectionListener: inputs is empty.");
                // Nothing sendable: if files were rejected, dialog state 4 is shown and the
                // connection closed without dismissing it; otherwise the full reset runs.
                if (invalidNamesList.size() > 0) {
                    mIsIdle = true;
                    LogUtils.logInfo(TAG, TextHelper.startBuilder("send files contains restricted file : ")
                            .append(invalidNamesList.size()).toString());
                    DragDropDialogMgrForCastMode dialogManager = mDragDropDialogMgr;
                    if (null != dialogManager) {
                        DragDropDialogManager.TransferState.TransferStateSource builder =
                                new DragDropDialogManager.TransferState.TransferStateSource();
                        builder.state = 4;
                        dialogManager.handleDialogEvent(new DragDropDialogManager.TransferState(builder));
                    }
                    closeConnection();
                } else {
                    stateReset();
                }
            }
        }

        /**
         * Drains the shared URI queue by polling until it returns null, so each URI is handled
         * once and the queue is empty afterwards.
         */
        private void processSendUris(ArrayList<FileInput> fileInputsList, List<String> invalidNamesList) {
            Uri oneUri = DragEventHandler.getInstance().pollUri();
            while (oneUri != null) {
                // Restricted URIs are recorded only by their last path segment and never become
                // transfer inputs.
                if (DragFileManager.isRestrictedFileType(oneUri)) {
                    invalidNamesList.add(oneUri.getLastPathSegment());
                } else {
                    FileInput oneInput = new FileInput();
                    oneInput.type = 0;
                    oneInput.path = oneUri.toString();
                    // Each allowed file gets the same extraInfo, a JSON object whose totalLength
                    // is the current value of the outer field.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("totalLength", totalLength);
                    } catch (JSONException e) {
                        LogUtils.logError(TAG, "prepareAndSendFiles json error");
                    }
                    oneInput.extraInfo = json.toString();
                    oneInput.callback = sendTransferListener;
                    fileInputsList.add(oneInput);
                }
                oneUri = DragEventHandler.getInstance().pollUri();
            }
        }

        @Override
        public final void onError(String reason) {
            LogUtils.logInfo(TAG, "prepareAndSendFiles code -1 reason " + "serverSocket bind fail.");
        }

    }

    public final class SendTransferListener implements FileTransferCallback {

        @Override
        public final void onStart(String taskname, int fileNum) {
            TextHelper.logDebugStringInt("prepareAndSendFiles onStart serviceType :", fileNum, TAG);
            currentIndex = 0;
            startTime = System.currentTimeMillis();
        }

        @Override
        public final void onSuccess(String taskname, int fileNum, long totalLength) {
            TextHelper.logDebugStringInt("prepareAndSendFiles onSuccess serviceType :", fileNum, TAG);
            endTime = System.currentTimeMillis();
            mIsIdle = true;
            if (!HandoffSinkConnManager.getInstance().keepSocketAlive) {
                closeConnection();
            }
            // Without a dialog manager the method returns here, so the statistics report is
            // skipped as well.
            if (null == mDragDropDialogMgr) {
                LogUtils.logError(TAG, "onSuccess, mDragDropDialogMgr is null");
                return;
            }
            if (mHasRestrictedFile) {
                DragDropDialogManager.TransferState.TransferStateSource builder =
                        new DragDropDialogManager.TransferState.TransferStateSource();
                builder.state = 4;
                mDragDropDialogMgr.handleDialogEvent(new DragDropDialogManager.TransferState(builder));
                mHasRestrictedFile = false;
            } else {
                mDragDropDialogMgr.dismissTransferDialog();
            }
            long interval = endTime - startTime;
            // Average in bytes per millisecond; for example 10,000,000 bytes over 2,000 ms gives
            // 5,000. A zero interval yields 0 instead of dividing by zero.
            long avg = interval == 0 ? 0 : DragDropCastMode.this.totalLength / interval;

            DragAndDropReportEntry entry = new DragAndDropReportEntry();
            entry.mDragFileSuffix = lastFileSuffix;
            entry.mDragFileCount = fileTotalNum;
            entry.mDragFileTotalSize = DragDropCastMode.this.totalLength;
            entry.mDragFileAverageRate = avg;
            // transferMode is set to 48 on the shared report state and then read back as the event
            // id for the report message.
            DragReportState.getInstance().transferMode = 48;
            DragReportState dragReportState = DragReportState.getInstance();
            JSONObject json = new JSONObject();
            try {
                json.put("mDragFileSuffix", entry.mDragFileSuffix);
                json.put("mDragFileCount", entry.mDragFileCount);
                json.put("mDragFileTotalSize", entry.mDragFileTotalSize);
                json.put("mDragFileAverageRate", entry.mDragFileAverageRate);
            } catch (JSONException e) {
                LogUtils.logError("Handoff-DragAndDropReport", "reportDragFileData\uff0cJSONException occurred");
            }
            BdReporter.getInstance();
            int eventId = dragReportState.transferMode;
            // 上报Handler未就绪时重新初始化
            Handler reportHandler = BdReporter.reportHandler;
            // When the report handler is missing, it is initialised and this entry is not sent.
            if (reportHandler != null) {
                reportHandler.obtainMessage(eventId, entry).sendToTarget();
            } else {
                LogUtils.logError("Handoff-BDReporter", "reportDragDropEvent.sReportHandler is null");
                BdReporter.initReportHandler();
            }
        }

        @Override
        public final void onResult(String taskname, int reason, int serviceType) {
            TextHelper.logDebugFiveParts("prepareAndSendFiles onFailure reason ", reason, " serviceType ", serviceType,
                    TAG);
            mIsIdle = true;
            closeConnection();
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissTransferDialog();
            }
        }

        @Override
        public final void onProgress(String taskname, long hasSent, long totalLength, int currentIndex,
                int totalNum) {
            LogUtils.logInfo(TAG, "prepareAndSendFiles onProgressChanged totalLength " + totalLength + " hasSent " + hasSent + " totalNum " + totalNum + " currentIndex " + currentIndex);
            // Converts the byte counts into the percentage shown in the dialog.
            updateProgress(totalLength, hasSent);
        }

        @Override
        public final void onSingleSuccess(String path, int currentIndex, int serviceType, long fileSize) {
            TextHelper.logDebugBuilderLong(TextHelper.buildFiveParts("prepareAndSendFiles onSingleSuccess index : ",
                    currentIndex, " , totalNum : ", (int) fileTotalNum, " fileSize "), fileSize, TAG);
            // The callback index is zero-based; index 2 stores 3, the number of files done.
            DragDropCastMode.this.currentIndex = currentIndex + 1;
        }

    }

    public final class ReceiveTransferListener implements FileTransferCallback {

        @Override
        public final void onStart(String taskname, int fileNum) {
            LogUtils.logInfo(TAG, "ReceiveFiles onStart");
            currentIndex = 0;
        }

        @Override
        public final void onSuccess(String taskname, int fileNum, long totalLength) {
            TextHelper.logDebugStringInt("Receive onSuccess type:", fileNum, TAG);
            DragDropCastMode.this.stateReset();
            if (mHasRestrictedFile) {
                try {
                    // Waits 500 ms on the callback thread before showing dialog state 4 after the
                    // reset; an interrupt only logs and continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logError(TAG, "[sleep error]");
                }
                DragDropDialogMgrForCastMode dialogManager = mDragDropDialogMgr;
                if (null != dialogManager) {
                    DragDropDialogManager.TransferState.TransferStateSource builder =
                            new DragDropDialogManager.TransferState.TransferStateSource();
                    builder.state = 4;
                    dialogManager.handleDialogEvent(new DragDropDialogManager.TransferState(builder));
                }
                mHasRestrictedFile = false;
            } else {
                LogUtils.logInfo(TAG, "Receive onSuccess no need do");
            }

            // When the foreground package is the launcher, the received media is scanned and the
            // file app is opened.
            if ("com.huawei.android.launcher".equals(foregroundPackage)) {
                HandoffUtils.broadcastMediaScan(mAppContext);
                HandoffUtils.jumpToHidisk(mAppContext);
            }

            DragDropReportManager.getInstance().reportCastData("file", 1);
        }

        @Override
        public final void onResult(String taskname, int reason, int serviceType) {
            TextHelper.logDebugStringInt("Receive onFailure failreason: ", reason, TAG);
            // Receive failure also resets and, for the launcher foreground, still scans media and
            // opens the file app.
            DragDropCastMode.this.stateReset();
            if ("com.huawei.android.launcher".equals(foregroundPackage)) {
                HandoffUtils.broadcastMediaScan(mAppContext);
                HandoffUtils.jumpToHidisk(mAppContext);
            }
        }

        @Override
        public final void onProgress(String taskname, long hasSent, long totalLength, int currentIndex,
                int totalNum) {
            LogUtils.logInfo(TAG, "Receive onProgressChanged totalLength: " + totalLength + " hasSent: " + hasSent + " totalNum: " + totalNum + " currentIndex: " + currentIndex);
            // Same percentage update as the sending side.
            updateProgress(totalLength, hasSent);
        }

        @Override
        public final void onSingleSuccess(String path, int currentIndex, int serviceType, long fileSize) {
            TextHelper.logDebugBuilderLong(TextHelper.buildFiveParts("Receive onSingleSuccess index : ",
                    currentIndex, " , totalNum : ", (int) fileTotalNum, " fileSize "), fileSize, TAG);
            // Stores index plus one as the received count and mirrors the counts and target
            // package into DragFileManager's static fields.
            DragDropCastMode.this.currentIndex = currentIndex + 1;
            DragFileManager.dragCount = DragDropCastMode.this.currentIndex;
            DragFileManager.dragFileTotal = fileTotalNum;
            DragFileManager.targetPackage = foregroundPackage;
            File file = new File(path);
            String canonicalPath = null;
            try {
                // Resolving the canonical path can fail; then the method returns early, so no clip
                // is sent and the file type is not recorded.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                LogUtils.logError(TAG, "get canonical path failed");
                return;
            }
            // Takes the text after the last separator; "/a/b/c.txt" yields "c.txt", and a path
            // with no separator yields the whole string.
            String name = canonicalPath.substring(canonicalPath.lastIndexOf(File.separatorChar) + 1);
            if ("com.huawei.android.launcher".equals(foregroundPackage)) {
                DragFileManager.saveToInstantShare(name, fileSize);
            } else {
                // The first argument is 0 only for the last file; with fileTotalNum 3, index 2
                // gives 0 and indexes 0 and 1 give 1.
                ClipData clip = DragFileManager.buildClipData(currentIndex == fileTotalNum - 1 ? 0 : 1, 0, name);
                if (uiHandler != null) {
                    uiHandler.sendMessage(
                            uiHandler.obtainMessage(
                                    OnehopSdkServiceMessage.MESSAGE_RECIEVE_FILE_SINGLE_SUCCESS.getMsgCode(),
                                    clip));
                }
            }
            DragDropReportManager.getInstance().addDragFileType(path);
        }

    }

    public final void updateProgress(long sumSize, long transferSize) {
        // Rounds transferred over total as a percentage; 50 of 200 bytes gives 25, and a zero
        // total gives 100.
        mProgress = Math.round(sumSize != 0 ? (100.0F * transferSize) / sumSize : 100.0F);
        DragDropDialogManager dialogManager = mDragDropDialogMgr;
        if (dialogManager != null) {
            dialogManager.notifyProgress(mProgress);
        }
    }

    /**
     * Adopts a closer reported by a connection so closeConnection can later close it.
     */
    public final class ConnectionCallbackAdapter implements ConnectionCloser.CloseListener {
        @Override
        public final void onClosed(ConnectionCloser closer) {
            socketConnection = closer;
        }
    }

    public final class SendThread extends Thread {
        public short messageType;

        public byte[] payload;

        public SendThread(short type, byte[] payload) {
            super.setName("SendThread");
            this.messageType = type;
            // Cloning at construction means later changes to the caller's array do not affect what
            // is sent; a null payload throws here.
            this.payload = payload.clone();
        }

        @Override
        public final void run() {
            // Sends on this thread, so the caller does not block on the channel.
            sendMessage(messageType, payload);
        }
    }

    /**
     * Reports a drag-start event with transfer type 68; the device id falls back to an empty
     * string and the second argument is stored as mFileType.
     */
    public final void reportDragStart(String action, String myTime) {
        DragReportState dragReportState = DragReportState.getInstance();
        dragReportState.transferType = 68;
        DragAndDropReportEntry entry = new DragAndDropReportEntry();
        String deviceId = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse("");
        // The timestamp uses the default locale and time zone of the device.
        String reportTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        entry.mAction = action;
        entry.mApplication = deviceId;
        entry.mFileType = myTime;
        entry.mTime = reportTime;
        BdReporter.getInstance().reportDragDrop(dragReportState.transferType, entry);
    }

    /**
     * 将拖拽信息发送给服务Handler
     *
     * @param messageType 拖拽消息类型
     * @param fileName 文件名
     * @param thumbUri 缩略图URI
     * @param icon 应用图标
     */
    public final void notifyDragDrop(short messageType, String fileName, Uri thumbUri, Bitmap icon) {
        FileThumbnail fileThumbnal = new FileThumbnail(thumbUri, fileName, icon);
        // The drag type travels as arg1 with arg2 0; without a UI handler the notification is
        // dropped.
        if (uiHandler != null) {
            uiHandler.sendMessage(
                    uiHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_RECIEVE_DRAG_DROP.getMsgCode(),
                            messageType, 0, fileThumbnal));
        }
    }

    /**
     * 发送数据到底层
     *
     * @param messageType 消息类型
     * @param contents 请求消息
     */
    public final void sendMessage(int messageType, byte[] contents) {
        // Without a channel listener or payload nothing is sent, and this is only logged.
        if (mChannelDataListener == null || contents == null) {
            LogUtils.logError(TAG, "transfer channel or content is empty");
            return;
        }
        // The int is narrowed to short; values above 32767 wrap, so 40000 becomes -25536.
        short type = (short) messageType;
        mChannelDataListener.send(type, contents);
    }

    public final void sendDropFile(int targetX, int targetY) {
        LogUtils.logInfo(TAG, "dropFile start");
        // Nine bytes: a leading zero byte, then X and Y as big-endian ints; position (3, 5) gives
        // 00 00000003 00000005, sent as message type 2.
        ByteBuffer outputBuffer = ByteBuffer.allocate(9);
        outputBuffer.put((byte) 0);
        outputBuffer.putInt(targetX);
        outputBuffer.putInt(targetY);
        sendMessage(2, outputBuffer.array());
    }

    /**
     * Session link: announces the version and the drop position; the peer answers with its file
     * session (command 174), on which the queued files are sent.
     */
    public final void sendFilesBySession(int dropX, int dropY) {
        // Unlike the sender listener, this binds no socket and sends no port; it marks this side
        // as source before announcing.
        LogUtils.logInfo(TAG, "sendFilesBySession");
        mIsModeSource = true;
        sendVersionToServer();
        sendDropFile(dropX, dropY);
    }

    public final void sendVersionToServer() {
        // Four big-endian bytes holding 10000, sent as message type 9.
        LogUtils.logInfo(TAG, "sendVersionToServer 10000");
        ByteBuffer outputBuffer = ByteBuffer.allocate(4);
        outputBuffer.putInt(10000);
        sendMessage(9, outputBuffer.array());
    }

    public final void notifyFileSizes(long hasSent, long totalLength) {
        // Marks the transfer busy and shows dialog state 0 built from the two arguments.
        mIsIdle = false;
        DragDropDialogMgrForCastMode mgr = mDragDropDialogMgr;
        if (null != mgr) {
            DragDropDialogManager.TransferState.TransferStateSource builder =
                    new DragDropDialogManager.TransferState.TransferStateSource();
            builder.state = 0;
            builder.totalSize = hasSent;
            builder.transferredSize = totalLength;
            DragDropDialogManager.TransferState padSendState = new DragDropDialogManager.TransferState(builder);
            mgr.handleDialogEvent(padSendState);
        }
    }

    /**
     * Callbacks of SocketConnectionTask: onConnected gets the bound server socket on the task's
     * thread, and onError gets a reason when binding fails.
     */
    public interface ConnectionListener {
        void onConnected(ServerSocket serverSocket);

        void onError(String reason);
    }

}
