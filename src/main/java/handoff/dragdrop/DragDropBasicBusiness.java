/*
 * Base state and shared logic for a basic-mode file drag between this device and a peer.
 * Subclasses supply the transport, while this class holds the session fields, builds report
 * entries and sends control commands through BasicModeDragDropMgr. On the sending side,
 * onDragFileStart announces the last clip item. onDragFileEnd then parses the URI queue into a
 * pipe-joined path list and announces it. beginTransfer marks the session busy, and the shared
 * SendFileCallback and ReceiveFileCallback track progress and file counts. When a transfer ends,
 * those callbacks reset the busy flags, call onTransferDone and report the outcome.
 */
package handoff.dragdrop;

import app.handoff2.FileTransferCallback;

import android.app.Application;
import android.content.ClipData;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.handoff16.DragEventHandler;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffBootstrapManager;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import app.projection.device.OneHopDeviceStatus;
import handoff.dragdrop.DragDropDialogManager.TransferState;
import dragdrop.transfer.DragFileManager;
import util.LogUtils;
import app.handoff.message.DeviceInfoMessage;
import app.handoff.message.EmptyMessage;
import app.handoff.message.IntStringsMessage;
import app.handoff.message.LongMessage;
import app.handoff.message.SessionInfoMessage;
import app.handoff15.FileUtils;
import app.metrics.DragDropReportEntry;
import app.metrics.DragDropReportManager;
import app.handoff12.CastFeatures;
import channel.Channel;
import app.device.HandoffUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拖拽业务基类.
 * 包含拖拽和拖出,三端拖拽.
 */
public abstract class DragDropBasicBusiness {
    /**
     * 日志标签.
     */
    protected static final String TAG_BASIC = "handoff-DragDropBasicModeBusiness";

    public int lastStatusCode;

    /**
     * Peer host that subclass transports connect to; when it is null, their transfer methods log
     * and return before marking the session busy.
     */
    public String serverIpAddress;

    /**
     * Port used when this side sends; the receiving path takes its port from the incoming
     * file-list message instead.
     */
    public int peerPort;

    public String dragSessionKey;

    /**
     * Path given to the receive-side FileInput when a subclass starts an inbound transfer.
     */
    public String sendFilePath = null;

    public String cacheDir;

    public int bufferSize = 0;

    /**
     * Channel that releaseSession closes and then sets to null under this object's lock.
     */
    public Channel sendSession;

    public String sessionId;

    /**
     * Used as the drag package in report entries and as the label of the file-end command.
     */
    public String peerDeviceName;

    /**
     * Each of these two callback objects is created once and reused for every transfer. Their
     * state therefore lives on this outer object and is reset in each onStart.
     */
    public final SendFileCallback sendFileCallback = new SendFileCallback();

    public final ReceiveFileCallback receiveFileCallback = new ReceiveFileCallback();

    /**
     * Starts at -1. getReportCode maps peer types 0, 1 and 2 to direction codes and returns -1 for
     * any other value.
     */
    public int peerDeviceType = -1;

    /**
     * Reports three connected devices when true and two otherwise; setPeerInfo sets it from its
     * second argument.
     */
    public boolean mIsThreeDeviceDrag = false;

    /**
     * Number of non-restricted, non-empty paths found by the last clip parse; it is passed as the
     * file count to beginTransfer.
     */
    public int mFileCount = 0;

    /**
     * Total byte size, from computeTotalSize when sending or from the file-list message when
     * receiving; used for the space check and in reports.
     */
    public long mTotalFileSize = 0L;

    /**
     * May be null; every use in these classes checks it first.
     */
    public DragDropDialogMgrForBasicMode mDragDropDialogMgr;

    public OnehopAssistantService.ServiceHandler mHandler;

    /**
     * mIdle and mTransferFinished are both cleared by beginTransfer and set back by each
     * completion path of the two callbacks. mTransferFinished is volatile, so a thread other than
     * the callback thread sees the end of a transfer.
     */
    public boolean mIdle = true;

    public volatile boolean mTransferFinished = true;

    /**
     * Set while parsing when a restricted path is removed from the queue. It is cleared at the
     * start of onDragFileEnd, so it reflects only the current drag.
     */
    public boolean hasRestrictedFile = false;

    public Application mContext = null;

    public int mDragSessionId = 0;

    public ClipData mClipData = null;

    /**
     * A value of 1 makes getReportCode return the cross-network codes whatever the peer type is.
     */
    public int mDragMode = 0;

    /**
     * The send callback's onStart sets it to false and the receive callback's onStart sets it to
     * true; sendTransferCancel acts only when it is true.
     */
    public boolean mIsDragToPc = true;

    /**
     * Last computed percentage from 0 to 100, pushed to the dialog manager on each progress event.
     */
    public int mProgress = 0;

    public String mPeerPackageName = null;

    public long mTotalFileNum = 0;

    /**
     * Files completed so far, set to the zero-based index plus one after each single success and
     * zeroed on each onStart.
     */
    public long mCurrentFileIndex = 0;

    /**
     * 获取当前拖拽或者拖出方向的上报描述.
     *
     * @param isReceive 是否接收方
     * @return 拖拽方向
     */
    public final int getReportCode(boolean isReceive) {
        // Each branch returns one code for receiving and another for sending. For example, mode 1
        // gives 9 when receiving and 8 when sending.
        if (mDragMode == 1) {
            // 跨网拖拽
            return isReceive ? 9 : 8;
        }
        // 同网拖拽或拖出
        if (peerDeviceType == 1) {
            // For peer type 1, this device's own running type picks the pair: 0 gives 2 or 1, and
            // any other value gives 5 or 4.
            if (OneHopDeviceStatus.getRunningDeviceType() == 0) {
                return isReceive ? 2 : 1;
            } else {
                // Pad
                return isReceive ? 5 : 4;
            }
        } else if (peerDeviceType == 0) {
            // Peer types 0 and 2 use the codes 6 and 7 in swapped order, so receiving from type 0
            // gives the same code as sending to type 2.
            return isReceive ? 6 : 7;
        } else if (peerDeviceType == 2) {
            return isReceive ? 7 : 6;
        }
        // With an unknown peer type, the COMMAND_MAP lookup in createStatusInfo falls back to 0
        // unless -1 is a key.
        return -1;
    }

    /**
     * 填充上报参数.
     *
     * @param eventInfo 上报对象
     */
    public abstract void fillReportMode(DragDropReportEntry eventInfo);

    /**
     * 创建上报参数.
     *
     * @param isReceive 是否接收方
     * @return 上报参数
     */
    public final DragDropReportEntry createStatusInfo(boolean isReceive) {
        DragDropReportEntry eventInfo = new DragDropReportEntry();
        // Called before the common fields are set, so for any field both assign, the value set
        // here wins.
        fillReportMode(eventInfo);
        // 拖拽方向
        int reportCommandType = getReportCode(isReceive);
        DragDropReportManager reportInstance = DragDropReportManager.getInstance();
        reportInstance.getClass();
        // A code missing from COMMAND_MAP becomes direction 0, which covers the -1 returned for
        // unknown peers.
        eventInfo.dragDirection = DragDropReportManager.COMMAND_MAP.getOrDefault(reportCommandType, 0);
        // 拖拽设备设置拖拽应用包名
        eventInfo.dragPackage = peerDeviceName;
        // 释放设备设置拖拽应用包名
        eventInfo.dropPackage = mPeerPackageName;
        // 关联类型
        int associateType = HandoffBootstrapManager.getInstance().communicateType;
        DragDropReportManager reportManagerInstance2 = DragDropReportManager.getInstance();
        reportManagerInstance2.getClass();
        // Association type from the bootstrap manager: 0 is mirror, 1 is extend, 2 is share and
        // any other value is unknown.
        eventInfo.deviceAssociateMode = associateType == 0
                ? "mirror" : associateType == 1
                        ? "extend" : associateType == 2
                                ? "share" : "unknown";

        eventInfo.connectDevNum = mIsThreeDeviceDrag ? 3 : 2;

        return eventInfo;
    }

    /**
     * 创建文件拖拽上报参数.
     *
     * @param isReceive 是否接收方
     * @param result    拖拽结果
     * @return 上报参数
     */
    public final DragDropReportEntry createFileStatusInfo(boolean isReceive, String result) {
        DragDropReportEntry eventInfo = createStatusInfo(isReceive);
        eventInfo.dragType = "file";
        eventInfo.dragFileCount = mFileCount;
        eventInfo.dragTotalSize = mTotalFileSize;
        // Counts files completed before the report was made. For example, a failure while the
        // third file is transferring reports 2 successes.
        eventInfo.dragFileSuccessCount = mCurrentFileIndex;
        eventInfo.result = result;
        return eventInfo;
    }

    /**
     * 停止拖拽服务.
     */
    public abstract void stopTransferService();

    private void updateProgress(long totalLength, long hasSent) {
        // Percentage of bytes done, rounded to the nearest integer; for example, 2500 of 10000
        // gives 25. A zero total counts as 100, which also avoids dividing by zero.
        mProgress = Math.round(totalLength != 0 ? hasSent * 100.0f / totalLength : 100);

        if (mDragDropDialogMgr != null) {
            mDragDropDialogMgr.notifyProgress(mProgress);
        }
    }

    /**
     * 拖拽文件,发送文件回调类.
     */
    public final class SendFileCallback implements FileTransferCallback {
        /**
         * Marks the drag as outbound and restarts the completed-file count for this transfer.
         */
        @Override
        public final void onStart(String file, int serviceType) {
            LogUtils.logDebug(TAG_BASIC, "SendFileCallback onStart serviceType: " + serviceType);
            mIsDragToPc = false;
            mCurrentFileIndex = 0;
        }

        @Override
        public final void onProgress(String file, long totalLength, long hasSent, int totalNum, int currentIndex) {
            LogUtils.logInfo(TAG_BASIC, "SendFileCallback onProgressChanged totalLength: " +
                    totalLength + " hasSent: " + hasSent + " totalNum: " + totalNum +
                    " currentIndex: " + currentIndex);
            updateProgress(totalLength, hasSent);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onResult(String file, int errorCode, int serviceType) {
            // Send failure path: it resets the busy flags, closes the channel and calls
            // onTransferDone. It then reports fail, with the success count reached, and drag-fail
            // code 10 for the send direction.
            LogUtils.logDebug(TAG_BASIC, "SendFileCallback onFailure reason: " +
                    errorCode + " serviceType: " + serviceType);
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            releaseSession();
            onTransferDone();
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(false, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                    10, getReportCode(false));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSuccess(String file, int serviceType, long cost) {
            // Send success path: instead of releasing the session, it first tells the peer about
            // files skipped as restricted, then reports success.
            LogUtils.logInfo(TAG_BASIC, "SendFileCallback success");
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            notifyRestrictedFiles();
            onTransferDone();
            // 上报成功
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(false, "success"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSingleSuccess(String file, int currentIndex, int totalNum, long fileSize) {
            LogUtils.logDebug(TAG_BASIC, "SendFileCallback onSingleSuccess index: " +
                    currentIndex + " totalNum: " + totalNum + " fileSize: " + fileSize);
            // Turns the zero-based index into a completed count; for example, finishing index 0
            // gives 1.
            mCurrentFileIndex = currentIndex + 1;
            // 记录文件类型
            DragDropReportManager.getInstance().addDragFileType(file);
        }
    }

    /**
     * 接收端通知远端清理窗口布局窗口状态.
     */
    public final void notifyClearWindowState() {
        // notifyFileType 2 marks the JSON as a request to clear window state. Nothing is sent when
        // mHandler is null, and a JSON error is only logged.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notifyFileType", 2);
            if (mHandler != null) {
                Message messageSend = mHandler.obtainMessage(
                        OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DRAG_DROP_DATA.getMsgCode(),
                        jsonObject.toString());
                mHandler.sendMessage(messageSend);
            }
        } catch (JSONException e) {
            LogUtils.logError(TAG_BASIC, "clearSavedWindowStateForBasicMode parse json fail!");
        }
    }

    /**
     * 拖拽文件,接收文件回调类.
     */
    public final class ReceiveFileCallback implements FileTransferCallback {
        @Override
        public final void onStart(String file, int serviceType) {
            LogUtils.logDebug(TAG_BASIC, "ReceiveFileCallback onStart serviceType: " + serviceType);
            // Marks the drag as inbound, which sendTransferCancel needs before it will send
            // anything.
            mIsDragToPc = true;
            mCurrentFileIndex = 0;
        }

        @Override
        public final void onProgress(String file, long totalLength, long hasSent, int totalNum, int currentIndex) {
            LogUtils.logInfo(TAG_BASIC, "ReceiveFileCallback onProgressChanged totalLength: " +
                    totalLength + " hasSent: " + hasSent + " totalNum: " + totalNum +
                    " currentIndex: " + currentIndex);
            updateProgress(totalLength, hasSent);
        }

        /**
         * Receive failure path: it does the same cleanup as sending, and also asks for the window
         * state to be cleared and handles the launcher package.
         */
        @Override
        public final void onResult(String file, int errorCode, int serviceType) {
            LogUtils.logDebug(TAG_BASIC, "ReceiveFileCallback onFailure reason: " +
                    errorCode + " serviceType: " + serviceType);
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            releaseSession();
            notifyClearWindowState();
            onTransferDone();
            // Only when the peer package equals the launcher string are the media-scan broadcast
            // and the HandoffUtils jump triggered.
            if ("com.huawei.android.launcher".equals(mPeerPackageName)) {
                HandoffUtils.broadcastMediaScan(mContext);
                HandoffUtils.jumpToHidisk(mContext);
            }
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(true, "fail"));
            // Error code -9 is reported as drag-fail 12 and any other error code as 11, both for
            // the receive direction.
            if (errorCode == -9) {
                DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                        12, getReportCode(true));
            } else {
                DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                        11, getReportCode(true));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSuccess(String file, int serviceType, long cost) {
            LogUtils.logDebug(TAG_BASIC, "ReceiveFileCallback onSuccess type:" + serviceType);
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            // Unlike the send success path, this releases the channel and clears the window state.
            releaseSession();
            notifyClearWindowState();
            onTransferDone();
            if ("com.huawei.android.launcher".equals(mPeerPackageName)) {
                HandoffUtils.broadcastMediaScan(mContext);
                HandoffUtils.jumpToHidisk(mContext);
            }
            // 拖拽成功上报
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(true, "success"));
        }

        @Override
        public final void onSingleSuccess(String file, int currentIndex, int totalNum, long fileSize) {
            LogUtils.logDebug(TAG_BASIC, "ReceiveFileCallback onSingleSuccess index: " +
                    currentIndex + " totalNum: " + totalNum + " fileSize: " + fileSize);
            // Publishes the completed count, the total and the target package to DragFileManager's
            // static fields before the file is forwarded.
            mCurrentFileIndex = currentIndex + 1;
            mTotalFileNum = totalNum;
            // 单文件拖拽成功更新当前文件数
            DragFileManager.dragCount = mCurrentFileIndex;
            DragFileManager.dragFileTotal = mTotalFileNum;
            // 记录目标包名
            DragFileManager.targetPackage = mPeerPackageName;
            String fromTitle;
            try {
                // The canonical path resolves relative parts before the name is cut. If that
                // fails, only the file type is recorded and the file is not forwarded.
                File fileForPath = new File(file);
                // 获取到文件的canonicalpath
                fromTitle = fileForPath.getCanonicalPath();
            } catch (IOException e) {
                LogUtils.logError(TAG_BASIC, "get canonical path failed");
                // 记录文件类型
                DragDropReportManager.getInstance().addDragFileType(file);
                return;
            }
            // 获取文件名
            String fileName = fromTitle.substring(fromTitle.lastIndexOf(File.separatorChar) + 1);
            // A launcher peer gets the file added to the instant-share list; any other peer gets
            // clip data through the handler.
            if ("com.huawei.android.launcher".equals(mPeerPackageName)) {
                // 加入到即时分享
                DragFileManager.saveToInstantShare(fileName, fileSize);
            } else {
                // 0 marks the last file of the batch and 1 any earlier file; for example, with
                // totalNum 3, index 2 gives 0 and index 0 gives 1.
                int isLast = currentIndex == (totalNum - 1) ? 0 : 1;
                ClipData clipData = DragFileManager.buildClipData(isLast, 0, fileName);
                if (mHandler != null) {
                    // arg1 is 1 and arg2 is 0, and the clip data travels as the message object.
                    Message messageSend = mHandler.obtainMessage(
                            OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DRAG_DROP_SINGLE_FILE_SUCCESS.getMsgCode(), 1, 0, clipData);
                    mHandler.sendMessage(messageSend);
                }
            }
            // 记录文件类型
            DragDropReportManager.getInstance().addDragFileType(file);
        }
    }

    /**
     * 释放当前会话.
     */
    public final synchronized void releaseSession() {
        // Synchronized, so completion calls from different threads close the channel at most once;
        // later calls find null and do nothing.
        if (sendSession != null) {
            sendSession.close();
            sendSession = null;
        }
    }

    /**
     * 拖拽被中止.
     */
    public abstract void onDragAbort();

    public final void sendTransferCancel() {
        // Only an inbound transfer that has finished at least one file sends a cancel. The label
        // carries completed and total files joined by the platform separator, for example
        // "windowscast cancel 2/5".
        if (mIsDragToPc && mCurrentFileIndex != 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("notifyFileType", 3);
                jsonObject.put("label", "windowscast cancel " + mCurrentFileIndex +
                        File.separator + mTotalFileNum);
                if (mHandler != null) {
                    Message messageSend = mHandler.obtainMessage(
                            OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DRAG_DROP_DATA.getMsgCode(), jsonObject.toString());
                    mHandler.sendMessage(messageSend);
                }
            } catch (JSONException e) {
                LogUtils.logError(TAG_BASIC, "sendTransferCancelToAa parse json fail!");
            }
        }
    }

    /**
     * 文件列表发送完毕.
     *
     * @param param 会话信息
     */
    public abstract void handleFileListEnd(SessionInfoMessage param);

    public abstract void notifyRestrictedFiles();

    /**
     * 发送传输.
     */
    public abstract void transferToPeer();

    /**
     * 传输结束通知.
     */
    public abstract void onTransferDone();

    /**
     * 处理空间不足.
     *
     * @param message 剩余空间
     */
    public abstract void handleNoSpace(LongMessage message);

    /**
     * 设置当前拖拽的端信息.
     *
     * @param deviceType  对端设备类型
     * @param isDragToPc  是否三端拖拽
     * @param packageName 对端包名
     */
    public final void setPeerInfo(int deviceType, boolean isDragToPc, String packageName) {
        LogUtils.logDebug(TAG_BASIC, "peerDeviceType: " + deviceType +
                " isThreeDeviceDrag: " + isDragToPc + " dropPackageName: " + packageName);
        // The second argument sets the three-device flag, not mIsDragToPc.
        peerDeviceType = deviceType;
        mIsThreeDeviceDrag = isDragToPc;
        mPeerPackageName = packageName;
    }

    public final void sendFileNotSupportCmd() {
        LogUtils.logInfo(TAG_BASIC, "sendBasicModeDragFileNotSupportHosDeviceToPcCmd");
        // The command kind travels in width: 4 for not-supported, 2 for file-end and 0 for
        // drag-start.
        DeviceInfoMessage command = new DeviceInfoMessage();
        command.width = 4;
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    public final void sendDragFileEndCmd(String name, int notifyType, long timestamp) {
        DeviceInfoMessage command = new DeviceInfoMessage();
        command.width = 2;
        // height carries the drag session id, or 0 for an empty list; timestamp carries the total
        // size and level carries this device's running type.
        command.height = notifyType;
        command.name = name;
        command.timestamp = timestamp;
        command.flags = 1048576;
        command.level = OneHopDeviceStatus.getRunningDeviceType();
        command.label = peerDeviceName;
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    public final void sendDragStartCmd(String name, int notifyType, int fileCount, String authority) {
        // 通知对端拖拽已开始
        DeviceInfoMessage command = new DeviceInfoMessage();
        command.width = 0;
        command.height = notifyType;
        command.code = 0;
        // The authority, which is the drag path from onDragFileStart, is sent as ISO-8859-1 bytes;
        // a null authority throws before anything is sent.
        byte[] temp = authority.getBytes(StandardCharsets.ISO_8859_1);
        if (temp != null) {
            command.data = temp.clone();
        } else {
            command.data = new byte[0];
        }
        command.name = name;
        // The long timestamp field carries the file count here.
        command.timestamp = fileCount;
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    public final void sendDragExceptionCmd() {
        LogUtils.logInfo(TAG_BASIC, "sendBasicModeDragExceptionHosDeviceToPcCmd");
        EmptyMessage command = new EmptyMessage();
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    public final void sendReleasedCmd(int result) {
        LogUtils.logInfo(TAG_BASIC, "sendBasicModeDragReleasedCmd statusCode : " + result);
        // 通知对端拖拽已被释放
        IntStringsMessage command = new IntStringsMessage();
        // The status code is the only field set on the release command.
        command.code = result;
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    public final void sendNoSpaceCmd(long remainSize) {
        LogUtils.logInfo(TAG_BASIC, "sendBasicModeDragNoSpaceHosDeviceToPcCmd remainSize : " + remainSize);
        LongMessage command = new LongMessage();
        // Sends the peer the number of free bytes that were measured.
        command.value = remainSize;
        BasicModeDragDropMgr.getInstance().sendParcelableModel(command);
    }

    /**
     * 开始传输.
     *
     * @param totalSize  文件总大小
     * @param totalCount 文件个数
     * @param isReceive  是否接收方
     */
    public final void beginTransfer(long totalSize, long totalCount, boolean isReceive) {
        // Marks the session busy; each completion path of the two callbacks sets these flags back.
        mIdle = false;
        mTransferFinished = false;
        if (mDragDropDialogMgr != null) {
            // Sends state 0, with totalCount placed in transferredSize and isReceive in started.
            // The socket subclass passes mFileCount as the count.
            TransferState.TransferStateSource source = new TransferState.TransferStateSource();
            source.state = 0;
            source.totalSize = totalSize;
            source.transferredSize = totalCount;
            source.started = isReceive;
            mDragDropDialogMgr.handleMessage(new TransferState(source));
        }
    }

    /**
     * 获取剪贴数据中最后一个文件的路径.
     */
    private static String getLastFileName(Application context, ClipData clipData) {
        // Returns an empty string for a null context or clip, an empty clip or a null URI;
        // onDragFileStart treats that as having no name.
        if (context == null || clipData == null) {
            LogUtils.logError(TAG_BASIC, "getLastFileName, context or clip data is null.");
            return "";
        }
        if (clipData.getItemCount() < 1) {
            LogUtils.logError(TAG_BASIC, "getLastFileName, item count < 1.");
            return "";
        }
        // Only the last item is used; for example, with three items it reads the one at index 2.
        Uri uri = clipData.getItemAt(clipData.getItemCount() - 1).getUri();
        if (uri == null) {
            Log.w(TAG_BASIC, "null uri for clip data item");
            return "";
        }
        // The content URI is made absolute before a file path is resolved from it.
        return FileUtils.getFilePathFromUri(context, app.handoff16.HandoffUtils.generateAbsoluteUriFromContentUri(uri));
    }

    /**
     * 文件拖拽启动.
     *
     * @param dragPath 文件路径
     */
    public final void onDragFileStart(String dragPath) {
        // mClipData must be set before this call. If no file name can be resolved, the start is
        // still announced, with an empty name and session id 0.
        if ((dragPath == null) || (mClipData == null)) {
            LogUtils.logError(TAG_BASIC, "onBasicModeDragFileStart bitmap or clip data is null");
            return;
        }
        LogUtils.logDebug(TAG_BASIC, "onBasicModeDragFileStart this drag : " + mDragSessionId);
        String fileNames = getLastFileName(mContext, mClipData);
        if (TextUtils.isEmpty(fileNames)) {
            LogUtils.logError(TAG_BASIC, "onBasicModeDragFileStart fileNames is empty, return!");
            sendDragStartCmd("", 0, mClipData.getItemCount(), dragPath);
            return;
        }
        sendDragStartCmd(fileNames, mDragSessionId, mClipData.getItemCount(), dragPath);
    }

    /**
     * 判断是否为受限文件(apk/exe).
     */
    private static boolean isRestrictedFile(String path) {
        // Nothing is restricted in the China region or for null paths. Otherwise apk and exe are
        // restricted regardless of case, so A.APK is restricted and a.txt is not.
        if (CastFeatures.isChinaRegion() || path == null) {
            return false;
        }
        String canonicalPath;
        try {
            canonicalPath = new File(path).getCanonicalPath();
        } catch (IOException e) {
            LogUtils.logError(TAG_BASIC, "get canonical path failed");
            return false;
        }
        int lastIndexOf = canonicalPath.lastIndexOf(".");
        // A position above 0 skips paths with no dot or a dot only at the start; the text after
        // the last dot is compared as the extension.
        if (lastIndexOf > 0) {
            String extension = canonicalPath.substring(lastIndexOf + 1);
            return "apk".equalsIgnoreCase(extension) || "exe".equalsIgnoreCase(extension);
        }
        return false;
    }

    /**
     * 解析剪贴数据,返回以"|"分隔的文件路径,受限文件会从队列中移除.
     */
    private String parseClipDataAndGetFileList(ClipData clipData) {
        try {
            // Also sets mTotalFileSize. If computing the size throws SecurityException, no list is
            // built and the size keeps its previous value.
            mTotalFileSize = DragEventHandler.getInstance().computeTotalSize(clipData);
        } catch (SecurityException e) {
            LogUtils.logError(TAG_BASIC, "parseClipDataAndGetFileList SecurityException, return!");
            return "";
        }
        ConcurrentLinkedQueue<Uri> uriQueue = DragEventHandler.getInstance().mUriQueue;
        if (uriQueue == null || uriQueue.isEmpty()) {
            LogUtils.logError(TAG_BASIC, "uri queue is empty!");
            return "";
        }
        StringBuilder builder = new StringBuilder();
        mFileCount = 0;
        Iterator<Uri> iterator = uriQueue.iterator();
        while (iterator.hasNext()) {
            Uri uri = iterator.next();
            String path = FileUtils.getFilePathFromUri(mContext, uri);
            // Restricted URIs are removed from DragEventHandler's shared queue itself, not only
            // skipped here.
            if (isRestrictedFile(path)) {
                Log.w(TAG_BASIC, "isRestrictedFile!");
                hasRestrictedFile = true;
                iterator.remove();
                continue;
            }
            // Empty paths are skipped without being counted or removed from the queue.
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            // Paths are joined with "|", so a, b and c give "a|b|c", and mFileCount ends at 3.
            if (mFileCount > 0) {
                builder.append("|");
                builder.append(path);
            } else {
                builder.append(path);
            }
            mFileCount++;
        }
        // mTotalFileNum starts as the parsed count; the receive callback later sets it to the
        // transport's total.
        mTotalFileNum = mFileCount;
        return builder.toString();
    }

    /**
     * 文件拖拽结束.
     */
    public final void onDragFileEnd() {
        if (mClipData == null) {
            LogUtils.logError(TAG_BASIC, "onBasicModeDragFileEnd clip data is null");
            return;
        }
        LogUtils.logDebug(TAG_BASIC, "onBasicModeDragFileEnd this drag : " + mDragSessionId);
        // Cleared before parsing, so only restricted files in this drag trigger the not-supported
        // notice.
        hasRestrictedFile = false;
        String fileNames = parseClipDataAndGetFileList(mClipData);
        // An empty list or an illegal path ends the drag with an empty file-end command (id 0,
        // size 0), and the peer is still told about restricted files.
        if (TextUtils.isEmpty(fileNames) || DragEventHandler.getInstance().hasIllegalPath()) {
            LogUtils.logError(TAG_BASIC, "onBasicModeDragFileEnd fileNames is empty");
            sendDragFileEndCmd("", 0, 0);
            // 通知受限文件
            notifyRestrictedFiles();
            return;
        }
        // Sends the "|"-joined paths, the session id and the byte total computed during parsing.
        sendDragFileEndCmd(fileNames, mDragSessionId, mTotalFileSize);
    }
}
