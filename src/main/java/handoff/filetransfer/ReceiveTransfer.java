/*
 * Receives a batch of files into a per-app temporary directory, building on the shared transfer
 * base. The caller sets channelType and either localIp or the session fields.
 * prepareAndReceiveFiles then either binds a server socket, or announces the session to the
 * handler and asks the transport to receive. buildReceiveInputs points the transport at a template
 * directory emptied of earlier files. ReceiveCallback records each completed path under msgType,
 * forwards events to receiveCallback, closes the server socket when a socket transfer ends, and
 * clears the recorded paths after overall success.
 */
package handoff.filetransfer;

import app.handoff2.FileInput;
import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;
import handoff4.PadCommonUtils;
import app.intent.ExtractorFunction;
import util.LogUtils;
import app.handoff16.HandoffUtils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiveTransfer extends FileTransferBase {
    /**
     * Static, so every instance shares the last directory chosen by buildReceiveInputs. It ends
     * with a slash, and clearTemplateDir uses it as a path prefix.
     */
    public static String templateDir;

    /**
     * Set when the transport reports the start; onSuccess uses it for the speed log.
     */
    public long startTime;

    public Handler handler;

    public ReceiveTransfer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Deletes the regular files directly inside templateDir; subdirectories and their contents are
     * kept. A null or missing directory does nothing.
     */
    public static void clearTemplateDir() {
        if (templateDir != null) {
            final File templateFile = new File(templateDir);
            //如果文件不存在，直接返回
            if (!templateFile.exists()) {
                return;
            }
            //如果不是目录，直接返回
            if (!templateFile.isDirectory()) {
                return;
            }
            final File[] files = templateFile.listFiles();

            if (files == null) {
                Log.e("Handoff-ContinuityFileServer", "get file list fail");
                return;
            }

            for (File file : files) {
                boolean isInDocumentDir = false;
                String path = null;
                try {
                    path = file.getCanonicalPath();
                    // Only files whose canonical path lies under templateDir are deleted, so an
                    // entry resolving elsewhere stays. If the path cannot be resolved, the flag
                    // stays false and the file is skipped.
                    isInDocumentDir = path.startsWith(templateDir);
                } catch (IOException e) {
                    Log.e("Handoff-ContinuityFileServer", "deleteFileIfExists IOException");
                }
                final boolean shouldDelete =
                    file.exists() && file.isFile() && isInDocumentDir;
                if (!shouldDelete) {
                    continue;
                }
                if (!file.delete()) {
                    Log.e("Handoff-ContinuityFileServer", "[deleteFileIfExists]failed to delete file!");
                }
            }
        }
    }

    /**
     * Returns a single receive input. The element is null when no receive directory could be set.
     */
    public final FileInput[] buildReceiveInputs(final FileTransferCallback callback) {
        LogUtils.logInfo("Handoff-ContinuityFileServer", "buildReceiveFileTransportInputs");
        FileInput configInfo = new FileInput();
        configInfo.type = 1;
        Context context = HandoffUtils.getCurrentApplication();
        File externalCacheDir = context != null ? context.getExternalCacheDir() : null;
        // Without an application context or an external cache directory, templateDir keeps its
        // earlier value.
        if (externalCacheDir != null) {
            // For a cache directory of /x/cache the path becomes /x/cache/dragfile_template/, and
            // files left there earlier are removed before this receive.
            templateDir = externalCacheDir.toString() + "/dragfile_template/";
            configInfo.path = templateDir;
            clearTemplateDir();
        }
        configInfo.callback = callback;
        // With no path, element 0 is null, so acceptSocketTransfer and startTransportTask refuse
        // the input instead of failing later on the null path.
        FileInput[] receiveFileTransportInputs =
            new FileInput[] {configInfo.path != null ? configInfo : null};
        return receiveFileTransportInputs;
    }

    //区分传输类型，为session传输还是socket传输
    public final void prepareAndReceiveFiles(String messageType) {
        LogUtils.logInfo("Handoff-ContinuityFileServer", "ReadContinuity prepareAndReceiveFiles ... ");
        try {
            // An unparsable type is logged, and msgType keeps its earlier value, which still keys
            // the recorded paths.
            this.msgType = Integer.parseInt(messageType);
        } catch (NumberFormatException e) {
            Log.e("Handoff-ContinuityFileServer", "receiveFile get exception...");
        }

        // channelType comes from the caller: 1 means socket and 2 means session, matching the
        // values the send side assigns.
        if (this.channelType == 1) {
            //根据本地ip生成serverSocket
            if (!TextUtils.isEmpty(this.localIp)) {
                // For sockets, the bind happens on a background thread and the ready handler is
                // given this instance.
                startReceiveThread(this.localIp, new SocketReadyHandler(this));
            } else {
                LogUtils.logInfo("Handoff-ContinuityFileServer", "ReadContinuity sDeviceLocalIp is null");
            }
        } else if (channelType == 2) {
            LogUtils.logInfo("Handoff-ContinuityFileServer", "receiveFileBySession, ReadContinuity"
                + " prepareAndReceiveFiles ... ");
            if (this.handler != null) {
                final JSONObject json = new JSONObject();
                try {
                    //同时传出地址
                    json.put("session_name", this.sessionName);
                    json.put("client_device_id", this.clientDeviceId);
                    json.put("storage_value",
                        PadCommonUtils.getAvailableStorageSpace(Environment.getExternalStorageDirectory().toString()));
                    // Before reception begins, the handler is told the session name, the sender id
                    // and the free storage. A JSON failure skips this message, but reception still
                    // starts.
                    this.handler.sendMessage(this.handler.obtainMessage(5,
                        json.toString()));
                } catch (JSONException e) {
                    Log.e("Handoff-ContinuityFileServer", "ReadContinuity json put error....");
                }
            }

            // Runs even without a handler; if no receive directory could be found, the inputs hold
            // a null element.
            receiveFileBySession(this.sessionName,
                this.clientDeviceId,
                buildReceiveInputs(new ReceiveCallback()));
        } else {
            Log.e("Handoff-ContinuityFileServer", "not support channel type for transfer file.");
        }
    }

    /**
     * Records and forwards receive events; onSuccess relies on onStart and onSingleSuccess having
     * run first.
     */
    public final class ReceiveCallback extends NoopSendCallback {
        @Override
        public final void onSuccess(String path, int serviceType, long totalLength) {
            // Elapsed milliseconds since onStart; the logged speed is totalLength per millisecond,
            // so 5,000,000 over 2,000 ms logs 2500. A zero length or zero elapsed time skips the
            // log and avoids dividing by zero.
            long len = System.currentTimeMillis() - startTime;
            if (totalLength > 0L && len > 0L) {
                LogUtils.logInfo("Handoff-ContinuityFileServer", "report transfer speed: " + (totalLength / len));
            }
            // With no path recorded for msgType, the success is dropped: receiveCallback is not
            // called and the server socket is not closed.
            if (receivedPaths == null || receivedPaths.get(msgType) == null) {
                LogUtils.logInfo("Handoff-ContinuityFileServer", "ReadContinuity onSuccesstotalLength "
                    + "sReceiveFilePaths is null ");
                return;
            }
            FileTransferCallback fileTransferCallback = receiveCallback;
            if (fileTransferCallback != null) {
                fileTransferCallback.onSuccess(path, serviceType, totalLength);
            }
            if (channelType == 1) {
                CollaborationUtils.closeServerSocket(serverSocket);
            }

            //clear data
            receivedPaths.clear();
        }

        @Override
        public final void onSingleSuccess(String path, int index, int totalNum, long currentLength) {
            TextHelper.logDebugFiveParts("ReadContinuity onSingleSuccess index ",
                index,
                " , totalNum = ",
                totalNum,
                "Handoff-ContinuityFileServer");
            // The map is created lazily when the first file completes.
            if (receivedPaths == null) {
                receivedPaths = new ConcurrentHashMap<>();
            }
            // The list for a new key comes from the given mapping function; the path is then
            // appended under the current msgType.
            receivedPaths.computeIfAbsent(msgType, ExtractorFunction.EMPTY_INTEGER_LIST);
            receivedPaths.get(msgType).add(path);
            FileTransferCallback fileTransferCallback = receiveCallback;
            if (fileTransferCallback != null) {
                fileTransferCallback.onSingleSuccess(path, index, totalNum, currentLength);
            }
        }

        @Override
        public final void onResult(String path, int reason, int serviceType) {
            TextHelper.logDebugFiveParts("ReadContinuity onFailure,reason  ",
                reason,
                " , serviceType = ",
                serviceType,
                "Handoff-ContinuityFileServer");
            // A failed socket receive also closes the server socket before the outer callback is
            // told.
            if (channelType == 1) {
                CollaborationUtils.closeServerSocket(serverSocket);
            }
            FileTransferCallback fileTransferCallback = receiveCallback;
            if (fileTransferCallback != null) {
                fileTransferCallback.onResult(path, reason, serviceType);
            }
        }

        @Override
        public final void onProgress(String path, long currentSize,
            long totalSize, int index, int totalNum) {
            FileTransferCallback fileTransferCallback = receiveCallback;
            if (fileTransferCallback != null) {
                fileTransferCallback
                    .onProgress(path, currentSize, totalSize, index, totalNum);
            }
        }

        @Override
        public final void onStart(String path, int serviceType) {
            // Only the start time is kept; the start event is not forwarded to receiveCallback.
            startTime = System.currentTimeMillis();
        }
    }
}
