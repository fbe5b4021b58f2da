/*
 * Drives a basic-mode drag-and-drop file transfer over a single session channel, in either
 * direction. When receiving, handleFileListEnd reads the peer's totals, checks free external
 * storage, opens a server session and tells the peer it may connect. When sending, transferToPeer
 * drains queued URIs into FileInput items and opens a client session. Both paths store their items
 * in transferItems and share sessionCallback, whose onChannelOpened starts a FileTransport under
 * id 7 with those items, so the items must be set before the session is created. Failures and
 * closes go through abortTransfer and resetSession, and peerDeviceType picks between updating the
 * local dialog (0) and sending commands to the peer (any other value).
 */
package handoff.dragdrop;

import app.handoff2.FileInput;
import app.handoff2.FileTransport;
import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;

import app.handoff.message.IntStringsMessage;
import app.handoff.message.IntValueMessage;
import app.handoff.message.LongMessage;
import app.handoff.message.SessionInfoMessage;

import handoff.auth2.HandoffDeviceAuthManager;

import app.metrics.DragDropReportEntry;
import app.metrics.DragDropReportManager;

import app.handoff16.DragEventHandler;

import app.session.SessionServerManager;

import handoff4.ChannelConfig;

import channel.Channel;
import channel.ChannelBase;

import dragdrop.transfer.DragFileManager;

import util.LogUtils;


import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.session.ChannelType;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件拖拽类
 */
public final class DragDropBasicModeBusiness extends DragDropBasicBusiness {

    /**
     * Live transport for the current channel; it is set in onChannelOpened and cleared to null
     * when the session closes or is reset.
     */
    public FileTransport session;

    /**
     * Items handed to the transport when the channel opens: one receive entry when acting as
     * server, or one entry per polled URI when acting as client.
     */
    public FileInput[] transferItems;

    /**
     * A single callback instance serves both the server and the client sessions, so every session
     * event acts on the same state of this object.
     */
    public final SessionCallback sessionCallback = new SessionCallback();

    @Override
    public final void onDragAbort() {
        abortTransfer();
    }

    /**
     * Marks the transfer finished first, so later close callbacks see mTransferFinished and skip a
     * second reset. With peer type 0 the dialog gets a state-1 message; otherwise the business
     * returns to idle and only the waiting dialog is dismissed.
     */
    public final void abortTransfer() {
        mTransferFinished = true;
        if (peerDeviceType == 0) {
            if (mDragDropDialogMgr != null) {
                DragDropDialogManager.TransferState.TransferStateSource builder = new DragDropDialogManager.TransferState.TransferStateSource();
                builder.state = 1;
                mDragDropDialogMgr.handleMessage(new DragDropDialogManager.TransferState(builder));
            }

        } else {
            mIdle = true;
            if (mDragDropDialogMgr != null) {
                mDragDropDialogMgr.dismissWaitingDialog();
            }
        }

    }

    /**
     * Only a non-zero peer type receives the exception command; with peer type 0 this does
     * nothing.
     */
    public final void finishPeerTransfer() {
        // 通知设备拖拽异常
        if (peerDeviceType != 0) {
            sendDragExceptionCmd();
        }
    }

    @Override
    public final void stopTransferService() {
        // Cancels by the same id 7 that onChannelOpened passes to FileTransport and
        // startFileTransport.
        FileTransportManager.getInstance().cancelFileTransport(7);
    }

    @Override
    public final void handleNoSpace(LongMessage message) {
        LogUtils.logInfo("handoff-DragDropBasicModeBusinessBySyraTec",
                "handleBasicModeDragNoSpacePcToHosDeviceCmd remainSize : " + message.value);
        // Only peer type 0 shows the no-space state locally, with the total size; for other peer
        // types this handler only logs the reported remaining size.
        if (peerDeviceType == 0) {
            if (mDragDropDialogMgr != null) {
                DragDropDialogManager.TransferState.TransferStateSource builder = new DragDropDialogManager.TransferState.TransferStateSource();
                builder.state = 3;
                builder.totalSize = mTotalFileSize;
                mDragDropDialogMgr.handleMessage(new DragDropDialogManager.TransferState(builder));
            }
        }
    }

    @Override
    public final void handleFileListEnd(SessionInfoMessage message) {
        // Returns before touching any field, so a missing dialog manager leaves the previous
        // totals and peer info unchanged.
        if (mDragDropDialogMgr == null) {
            Log.e("handoff-DragDropBasicModeBusinessBySyraTec",
                    "handleDragFilePcToHosDeviceSendFileListEnd, mDragDropDialogMgr is null");
            return;
        }
        mTotalFileSize = message.timestamp;
        int peerBufferSize = message.flags;
        // The chunk size is capped at 1048576: a peer advertising 4194304 gets 1048576, while one
        // advertising 65536 keeps 65536.
        bufferSize = Math.min(peerBufferSize, 1048576);
        peerDeviceType = message.height;
        mIsThreeDeviceDrag = message.level != 0;
        // Peer type 1 always gets an empty name; every other type takes the label field.
        if (peerDeviceType != 1) {
            peerDeviceName = message.label;
        } else {
            peerDeviceName = "";
        }

        LogUtils.logInfo("handoff-DragDropBasicModeBusinessBySyraTec", TextHelper.startBuilder("peerDeviceType: ")
            .append(peerDeviceType)
            .append(" isThreeDeviceDrag: ")
            .append(mIsThreeDeviceDrag)
            .append(" peerBufferSize: ")
            .append(peerBufferSize)
            .append(" dragPackageName: ")
            .append(peerDeviceName)
            .toString());

        long remainSize = DragFileManager.getAvailableSpace(Environment.getExternalStorageDirectory().toString());
        // Equal space is enough, because only a strictly smaller remaining size fails. The failure
        // is reported, then either shown in the dialog (peer type 0) or sent back to the peer
        // together with the remaining size.
        if (remainSize < mTotalFileSize) {
            Log.e("handoff-DragDropBasicModeBusinessBySyraTec",
                    "storage not enough, totalSize: " + mTotalFileSize + " remain: " + remainSize);
            DragDropReportManager.getInstance().reportDragDropData(createFileStatusInfo(true, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(6, getReportCode(true));
            if (peerDeviceType == 0) {
                DragDropDialogManager.TransferState.TransferStateSource builder = new DragDropDialogManager.TransferState.TransferStateSource();
                builder.state = 2;
                builder.totalSize = mTotalFileSize;
                mDragDropDialogMgr.handleMessage(new DragDropDialogManager.TransferState(builder));
            } else {
                sendNoSpaceCmd(remainSize);
            }
        } else {
            beginTransfer(mTotalFileSize, mFileCount, peerDeviceType != 0);
            // The receiving side uses a single type-1 item that targets sendFilePath and uses the
            // receive callback.
            FileInput fileInput = new FileInput();
            fileInput.type = 1;
            fileInput.path = sendFilePath;
            fileInput.callback = receiveFileCallback;
            // Must be assigned before the server session is created, because onChannelOpened reads
            // it.
            transferItems = new FileInput[] { fileInput };

            ChannelConfig channelConfig =
                    new ChannelConfig("", "com.huawei.pcassistant.file-transfer-session", ChannelType.SINGLE_CHANNEL,
                            new int[] { 3 });
            boolean serverStatu = SessionServerManager.createServerSession(channelConfig, sessionCallback);
            // On failure the window state is cleared, the transfer aborted, the peer told of the
            // exception when its type is non-zero, and the failure reported with code 8.
            if (!serverStatu) {
                notifyClearWindowState();
                abortTransfer();
                finishPeerTransfer();
                DragDropReportManager.getInstance().reportDragDropData(createFileStatusInfo(true, "fail"));
                DftReporter.InstanceHolder.INSTANCE.reportDragFail(8, getReportCode(true));
            } else {
                // 通知对端，可以发起连接
                IntStringsMessage startSessionCmd = new IntStringsMessage();
                // The start command carries the session name, the local device id (empty when
                // absent) and 1048576 as the count.
                startSessionCmd.code = 3;
                startSessionCmd.name = "com.huawei.pcassistant.file-transfer-session";
                startSessionCmd.value = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse("");
                startSessionCmd.count = 1048576;
                BasicModeDragDropMgr.getInstance().sendParcelableModel(startSessionCmd);
            }
        }
    }

    @Override
    public final void notifyRestrictedFiles() {
        // The flag is cleared before notifying, so each restricted-file event produces at most one
        // dialog state or peer command.
        if (hasRestrictedFile) {
            hasRestrictedFile = false;
            if (peerDeviceType == 0) {
                if (mDragDropDialogMgr != null) {
                    DragDropDialogManager.TransferState.TransferStateSource builder = new DragDropDialogManager.TransferState.TransferStateSource();
                    builder.state = 4;
                    mDragDropDialogMgr.handleMessage(new DragDropDialogManager.TransferState(builder));
                }
            } else {
                sendFileNotSupportCmd();
            }
        }
    }

    @Override
    public final void onTransferDone() {
        // Only peer types 0 and 2 receive the end-of-drag message; other types get nothing here.
        if (peerDeviceType == 0 || peerDeviceType == 2) {
            // 发送结束拖拽事件
            IntValueMessage message = new IntValueMessage();
            message.value = 0;
            BasicModeDragDropMgr.getInstance().sendParcelableModel(message);
        }
    }

    @Override
    public final void transferToPeer() {
        // On the sending side the cap is applied to lastStatusCode rather than to a value read
        // from the file list.
        bufferSize = Math.min(lastStatusCode, 1048576);
        List<FileInput> list = new ArrayList<>();
        Uri uri = DragEventHandler.getInstance().pollUri();
        // pollUri is called until it returns null, so the queue is drained. Every item carries the
        // same JSON holding the overall total length, not a per-file size.
        while (null != uri) {
            FileInput fileInput = new FileInput();
            fileInput.type = 0;
            fileInput.path = uri.toString();

            JSONObject json = new JSONObject();
            try {
                json.put("totalLength", mTotalFileSize);
            } catch (JSONException e) {
                Log.e("handoff-DragDropBasicModeBusinessBySyraTec", "transferToPeerForBasicMode json error");
            }

            fileInput.extraInfo = json.toString();
            fileInput.callback = sendFileCallback;
            list.add(fileInput);
            uri = DragEventHandler.getInstance().pollUri();
        }
        beginTransfer(mTotalFileSize, mFileCount, peerDeviceType != 0);

        transferItems = list.toArray(new FileInput[0]);
        ChannelConfig channelConfig =
                new ChannelConfig(dragSessionKey, sessionId, ChannelType.SINGLE_CHANNEL,
                        new int[] { 3 });
        // The client connects with dragSessionKey and sessionId. On failure it aborts, notifies a
        // non-zero-type peer and reports code 8 with the flag false.
        boolean clientStatu = SessionServerManager.createClientSession(channelConfig, sessionCallback);
        if (!clientStatu) {
            abortTransfer();
            finishPeerTransfer();
            DragDropReportManager.getInstance()
                    .reportDragDropData(createFileStatusInfo(false, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(8, getReportCode(false));
        }
    }

    @Override
    public final void fillReportMode(DragDropReportEntry dragDropReportEntry) {
        dragDropReportEntry.connectionType = 1;
    }

    /**
     * Clears the session reference before cancelling transport 7 and aborting. Because
     * abortTransfer sets mTransferFinished, later close events do not trigger another reset.
     */
    public static void resetSession(DragDropBasicModeBusiness obj) {
        obj.session = null;
        FileTransportManager.getInstance().cancelFileTransport(7);
        obj.abortTransfer();
    }

    public final class SessionCallback implements ChannelBase.ChannelCallback {
        public final DragDropBasicModeBusiness outer = DragDropBasicModeBusiness.this;

        @Override
        public final void onReady() {
            // Clears the session and unregisters the manager. A reset follows only while
            // mTransferFinished is still false, so a transfer already aborted is not reset twice.
            LogUtils.logInfo("handoff-DragDropBasicModeBusinessBySyraTec", "SessionStateCallback session active closed");
            session = null;
            SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
            if (!mTransferFinished) {
                resetSession(DragDropBasicModeBusiness.this);
            }
        }

        @Override
        public final void onClosed() {
            // Handled exactly like onReady: clear the session, remove the manager, and reset only
            // if the transfer is not yet finished.
            LogUtils.logInfo("handoff-DragDropBasicModeBusinessBySyraTec", "SessionStateCallback session passive closed");
            session = null;
            SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
            if (!mTransferFinished) {
                resetSession(DragDropBasicModeBusiness.this);
            }
        }

        @Override
        public final void onChannelOpened(Channel channel) {
            LogUtils.logInfo("handoff-DragDropBasicModeBusinessBySyraTec", "SessionStateCallback onSessionOpened");
            sendSession = channel;
            // The transport is built with id 7 and given the items prepared before the session was
            // created.
            session = new FileTransport(7, channel, mContext);
            // If the transport fails to start, the session is reset and the manager removed, and
            // no sink is attached.
            if (!FileTransportManager.getInstance().startFileTransport(transferItems, 7, session)) {
                resetSession(DragDropBasicModeBusiness.this);
                SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
                Log.e("handoff-DragDropBasicModeBusinessBySyraTec", "SessionStateCallback startFileTransport failure.");
                return;
            }
            // The buffer size is applied only after a successful start, using the capped value
            // computed earlier.
            session.setTransferBufferSize(bufferSize);
            channel.addSink(new BytesCallbackAdapter(SessionCallback.this));
        }

        @Override
        public final void onStatus(int statusCode) {
            // Any status code is treated as a failed open: reset, notify a non-zero-type peer, and
            // report code 9.
            Log.e("handoff-DragDropBasicModeBusinessBySyraTec", "SessionStateCallback session open failed");
            resetSession(DragDropBasicModeBusiness.this);
            finishPeerTransfer();
            DragDropReportManager.getInstance().reportDragDropData(createFileStatusInfo(false, "fail"));
            DftReporter.InstanceHolder.INSTANCE.reportDragFail(9, getReportCode(false));
        }
    }
}
