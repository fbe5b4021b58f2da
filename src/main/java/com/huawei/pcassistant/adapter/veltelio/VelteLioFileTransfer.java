/*
 * Collects the paths of files received from the sink and hands them to the service handler,
 * grouped by the current message type. ReceiveFileCallback appends each finished file's path to
 * receivedPaths under msgType. On overall success it packs that list into a Bundle message for
 * VelteLioSourceManager's serviceHandler. The msgType, channelType, serverSocket and receivedPaths
 * fields are base state that VelteLioSourceManager sets before a transfer, and they are read as
 * they stand when each callback fires. On success or failure the collected paths are cleared, and
 * for socket transfers the server socket is closed.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.handoff16.HandoffUtils;
import app.handoff2.FileInput;
import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;
import handoff.filetransfer.FileTransferBase;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class VelteLioFileTransfer extends FileTransferBase {
    public static VelteLioFileTransfer instance;
    public static final String TAG = TextHelper.appendSimpleName(VelteLioFileTransfer.class, TextHelper.startBuilder("Handoff-mw-"));

    /**
     * Lazily creates the single instance. Synchronized so concurrent first calls share one object,
     * which VelteLioSourceManager configures and these callbacks read.
     */
    public static synchronized VelteLioFileTransfer getInstance() {
        if (instance == null) {
            instance = new VelteLioFileTransfer();
        }
        return instance;
    }

    public final class ReceiveFileCallback extends FileTransferBase.NoopSendCallback {
        @Override
        public final void onSingleSuccess(String path, int index, int totalNum, long size) {
            TextHelper.logDebugFiveParts("ReceiveFileCallback onSingleSuccess index ", index, " , totalNum = ", totalNum, VelteLioFileTransfer.TAG);
            // The map is created when the first file arrives and keeps its entries until onSuccess
            // or onResult clears it.
            if (VelteLioFileTransfer.this.receivedPaths == null) {
                VelteLioFileTransfer.this.receivedPaths = new ConcurrentHashMap<>();
            }
            // computeIfAbsent with ListFactory adds an empty list under msgType only when none
            // exists, so the add below always finds a list. For example, three files with msgType
            // 5 end up as one three-path list under key 5.
            VelteLioFileTransfer.this.receivedPaths.computeIfAbsent(Integer.valueOf(VelteLioFileTransfer.this.msgType), ListFactory.ALL_TYPE_2);
            VelteLioFileTransfer.this.receivedPaths.get(Integer.valueOf(VelteLioFileTransfer.this.msgType)).add(path);
        }

        @Override
        public final void onSuccess(String path, int serviceType, long totalLength) {
            // If no file was recorded for msgType, nothing is sent and the socket is left as it
            // is.
            if (VelteLioFileTransfer.this.receivedPaths == null || VelteLioFileTransfer.this.receivedPaths.get(Integer.valueOf(VelteLioFileTransfer.this.msgType)) == null) {
                LogUtils.logInfo(VelteLioFileTransfer.TAG, "ReceiveFileCallback onSuccesstotalLength sReceiveFilePaths is null ");
                return;
            }
            LogUtils.logInfo(VelteLioFileTransfer.TAG, TextHelper.startBuilder("ReceiveFileCallback sReceiveFilePaths msgType = ").append(VelteLioFileTransfer.this.msgType).append(" fileSize = ").append(VelteLioFileTransfer.this.receivedPaths.get(Integer.valueOf(VelteLioFileTransfer.this.msgType)).size()).toString());
            VelteLioSourceManager sourceManager = VelteLioSourceManager.getInstance();
            int msgType = VelteLioFileTransfer.this.msgType;
            ArrayList<String> filePaths = VelteLioFileTransfer.this.receivedPaths.get(msgType);
            if (sourceManager.serviceHandler == null) {
                Log.e(VelteLioSourceManager.TAG, "sendFileToVelteLio, mServiceHandler null error.");
            } else {
                Message message = Message.obtain();
                message.what = VelteLioService.VelteLioServiceMessage.MESSAGE_MW_RECEIVE_FILE.getMsgCode();
                Bundle bundle = new Bundle();
                bundle.putInt("msg_type", msgType);
                // The map's clear() below removes the map's entries, not this list's elements, so
                // the list put into the bundle keeps its paths.
                bundle.putStringArrayList("send_file_name_list", filePaths);
                message.setData(bundle);
                sourceManager.serviceHandler.sendMessage(message);
            }
            // Channel type 1 is the socket transfer set up by VelteLioSourceManager, and its
            // server socket is closed once the batch is done.
            if (VelteLioFileTransfer.this.channelType == 1) {
                CollaborationUtils.closeServerSocket(VelteLioFileTransfer.this.serverSocket);
            }
            VelteLioFileTransfer.this.receivedPaths.clear();
        }

        /**
         * Runs on failure: it closes a socket channel and discards the paths gathered so far, so a
         * later transfer does not report them.
         */
        @Override
        public final void onResult(String path, int reason, int serviceType) {
            TextHelper.logDebugFiveParts("ReceiveFileCallback onFailure,reason  ", reason, " , serviceType = ", serviceType, VelteLioFileTransfer.TAG);
            if (VelteLioFileTransfer.this.channelType == 1) {
                CollaborationUtils.closeServerSocket(VelteLioFileTransfer.this.serverSocket);
            }
            if (VelteLioFileTransfer.this.receivedPaths != null) {
                VelteLioFileTransfer.this.receivedPaths.clear();
            }
        }

        public ReceiveFileCallback() {
        }

        @Override
        public final void onProgress(String path, long currentSize, long totalSize, int index, int totalNum) {
            LogUtils.logInfo(VelteLioFileTransfer.TAG, "ReceiveFileCallback onProgressChanged");
        }

        @Override
        public final void onStart(String path, int serviceType) {
            TextHelper.logDebugStringInt("ReceiveFileCallback onstart serviceType is", serviceType, VelteLioFileTransfer.TAG);
        }
    }

    /**
     * Builds one receive parameter with type 1, the app cache directory plus a trailing separator
     * as target, and the given callback. If no current application is available, the path keeps
     * FileInput's default.
     */
    public final FileInput[] buildFileParams(FileTransferCallback fileTransferCallback) {
        FileInput fileInput = new FileInput();
        fileInput.type = 1;
        Context context = HandoffUtils.getCurrentApplication();
        if (context != null) {
            fileInput.path = context.getCacheDir().toString() + File.separator;
        }
        fileInput.callback = fileTransferCallback;
        return new FileInput[]{fileInput};
    }
}
