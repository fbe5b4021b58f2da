/*
 * Socket-based drag transport. Each direction opens a socket with AppLogger.connectSocket under
 * service type 7 and hands an array of FileInput entries to HandoffFileTransport. Receiving starts
 * in handleFileListEnd, which checks free storage and takes the port from the message. Sending
 * starts in transferToPeer, which drains DragEventHandler's URI queue and uses peerPort. Progress
 * and completion arrive through the inherited callbacks. If a socket cannot be opened, the method
 * reports fail code 7, resets the busy flags and sends the drag-exception command.
 */
package handoff.dragdrop;

import android.net.Uri;
import android.os.Environment;

import app.handoff16.DragEventHandler;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import dragdrop.transfer.DragFileManager;
import util.LogUtils;
import app.handoff.message.LongMessage;
import app.handoff.message.SessionInfoMessage;
import app.handoff11.AppLogger;
import app.metrics.DragDropReportEntry;
import app.metrics.DragDropReportManager;
import app.handoff2.FileInput;
import app.handoff2.HandoffFileTransport;

import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于Socket通路拖拽业务类.
 */
public final class SocketDragDropBusiness extends DragDropBasicBusiness {

    private static final String TAG = "handoff-DragDropBasicModeBusinessBySocket";

    /**
     * 停止操作.
     */
    @Override
    public final void stopTransferService() {
        // Cancels using the same service type, 7, that both transfer methods launch with.
        HandoffFileTransport.getInstance().cancelTransport(7);
    }

    @Override
    public final void handleFileListEnd(SessionInfoMessage param) {
        if (mDragDropDialogMgr == null) {
            LogUtils.logError(TAG, "handleDragFilePcToHosDeviceSendFileListEnd, mDragDropDialogMgr is null");
            return;
        }

        // timestamp carries the sender's total size. The peer is fixed as device type 1 in a
        // two-device drag with an empty name.
        mTotalFileSize = param.timestamp;
        peerDeviceType = 1;
        mIsThreeDeviceDrag = false;
        peerDeviceName = "";

        // 判空间是否满足条件
        long remain = DragFileManager.getAvailableSpace(
                Environment.getExternalStorageDirectory().toString());
        // If there is too little space, this reports fail code 6 and sends the free byte count to
        // the peer instead of connecting. For example, 5 GB needed with 3 GB free stops here.
        if (remain < mTotalFileSize) {
            LogUtils.logError(TAG, "storage not enough, totalSize: " +
                    mTotalFileSize + " remain: " + remain);
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(true, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                    6, getReportCode(true));
            sendNoSpaceCmd(remain);
            return;
        }

        // width carries the port the peer listens on for this transfer.
        int port = param.width;

        if (serverIpAddress == null) {
            LogUtils.logError(TAG, "transferFromPeerForBasicMode sServerIpAddress is null, return!");
            return;
        }

        beginTransfer(mTotalFileSize, mFileCount, true);

        final FileInput basicModeDragDropInput = new FileInput();
        // Type 1 with sendFilePath and the receive callback; the send side builds type 0 entries
        // that carry source URIs instead.
        basicModeDragDropInput.type = 1;
        basicModeDragDropInput.path = sendFilePath;
        basicModeDragDropInput.callback = receiveFileCallback;

        FileInput[] input = {basicModeDragDropInput};
        final FileInput[] finalArray = input;
        LogUtils.logInfo(TAG, "transferFromPeerForBasicMode  connecting...");
        Socket socket = AppLogger.connectSocket(serverIpAddress, port, String.valueOf(7));
        // If connecting fails, the transport is never launched and no callback runs, so this
        // branch does the cleanup itself: it reports, resets the flags, notifies the peer and
        // clears window state.
        if (socket != null) {
            HandoffFileTransport.getInstance().launchSocketTransport(finalArray, 7, socket);
        } else {
            LogUtils.logError(TAG, "connect failed.");
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(true, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                    7, getReportCode(true));
            // 关闭当前的传输状态
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            // 通知PC端拖拽取消
            sendDragExceptionCmd();
            // 通知AA清理窗口状态
            notifyClearWindowState();
        }
    }

    @Override
    public final void notifyRestrictedFiles() {
        // Clears the flag before sending, so the notice goes out once per drag even if it is
        // called again.
        if (hasRestrictedFile) {
            hasRestrictedFile = false;
            sendFileNotSupportCmd();
        }
    }

    @Override
    public final void transferToPeer() {
        if (serverIpAddress == null) {
            LogUtils.logError(TAG, "transferToPeerForBasicMode sServerIpAddress is null, return!");
            return;
        }

        // Sets the busy flags before queuing files, so the connect-failure branch below can reset
        // them.
        beginTransfer(mTotalFileSize, mFileCount, true);

        Uri uri;
        ArrayList<FileInput> arrayList = new ArrayList<>();
        // Drains the URI queue. Each entry carries the batch total size as JSON extraInfo, for
        // example {"totalLength":2048} for 2048 bytes; a JSON error leaves that entry's JSON
        // empty.
        while ((uri = DragEventHandler.getInstance().pollUri()) != null) {
            FileInput basicModeDragDropInput = new FileInput();
            basicModeDragDropInput.type = 0;
            basicModeDragDropInput.path = uri.toString();
            JSONObject json = new JSONObject();
            try {
                json.put("totalLength", mTotalFileSize);
            } catch (JSONException e) {
                LogUtils.logError(TAG, "transferToPeerForBasicMode json error");
            }
            basicModeDragDropInput.extraInfo = json.toString();
            basicModeDragDropInput.callback = sendFileCallback;
            arrayList.add(basicModeDragDropInput);
        }

        FileInput[] input = arrayList.toArray(new FileInput[0]);
        final FileInput[] finalArray = input;
        LogUtils.logInfo(TAG, "transferToPeerForBasicMode  connecting...");
        Socket socket = AppLogger.connectSocket(serverIpAddress, peerPort, String.valueOf(7));
        // Unlike the receive path, a connect failure here does not ask for window state to be
        // cleared.
        if (socket != null) {
            HandoffFileTransport.getInstance().launchSocketTransport(finalArray, 7, socket);
        } else {
            LogUtils.logError(TAG, "transferToPeerForBasicMode socket create fail.");
            DragDropReportManager.getInstance().reportDragDropData(
                    createFileStatusInfo(false, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(
                    7, getReportCode(false));
            mTransferFinished = true;
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
            // 上报传输失败到其他设备
            sendDragExceptionCmd();
        }
    }

    @Override
    public final void onDragAbort() {
        // Only checks whether logging is enabled; aborts cause no action in this transport.
        LogUtils.checkModuleLoggable(TAG);
    }

    @Override
    public final void handleNoSpace(LongMessage message) {
        // Only checks whether logging is enabled; a no-space message from the peer causes no
        // action here.
        LogUtils.checkModuleLoggable(TAG);
    }

    @Override
    public final void onTransferDone() {
        LogUtils.logInfo(TAG, "do nothing");
    }

    @Override
    public final void fillReportMode(DragDropReportEntry eventInfo) {
        // Sets the transport-specific report field; createStatusInfo then fills in the common
        // fields.
        eventInfo.connectionType = 2;
    }
}
