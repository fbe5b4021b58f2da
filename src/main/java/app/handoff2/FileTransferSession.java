/*
 * Runs one file transfer request over a Channel and reports its progress and one final result to
 * the shared FileTransportManager. launch comes first: it keeps the first input as the request,
 * reads the counts from its JSON and reports the start. For type 0 it then resolves each URI to a
 * path and sends batches of at most 500 on the transfer pool. onMessageType sends the next batch
 * or reports success, and onUris reports received names until totalCount is reached. The notified
 * flag passes only the first result, and a failure closes the channel.
 */
package app.handoff2;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.TransferThreadPoolManager;
import app.handoff15.FileUtils;
import app.intent.ExtractorFunction;
import app.metrics.DragDropReportManager;
import channel.Channel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import dragdrop.transfer.DragFileManager;
import handoff.filetransfer.TransferListener;
import util.LogUtils;

/**
 * 文件传输(一次任务)监听器
 */
public final class FileTransferSession extends TransferListener {
    /**
     * 文件传输通道
     */
    public Channel fileSession;

    /**
     * Local paths of the outgoing files, in input order. Batches are index ranges of this list, so
     * its order must stay fixed while sending.
     */
    public final ArrayList filePaths = new ArrayList<>();

    public long totalLength = 0L;

    public int totalCount = 0;

    /**
     * Size of the batch now being sent. onMessageType adds it to completedCount when the channel
     * reports that batch done.
     */
    public int batchSize = 0;

    /**
     * Files finished so far, counted per batch when sending and per name when receiving. Comparing
     * it with totalCount decides between another step and success.
     */
    public int completedCount = 0;

    public long startTime; // 传输开始时间

    public final FileTransportManager resultReporter;

    /**
     * 记录是否已经通知过任务的结束结果，可以约束通知的次数，确保最多通知一次
     */
    public final AtomicBoolean notified = new AtomicBoolean();

    /**
     * Set by launch from the first input. Every result notification reads its type, path and
     * callback, so those notifications rely on launch having set it.
     */
    public FileInput currentRequest;    // 当前任务请求

    /**
     * The reporter is the shared FileTransportManager instance. The channel may be null, in which
     * case cancel only logs.
     */
    public FileTransferSession(int kind, Context context, Channel channel) {
        super(kind, context);

        this.fileSession = channel;
        resultReporter = FileTransportManager.getInstance();
    }

    /**
     * cancelRunningTransportRequest
     */
    @Override
    public final void cancel() {
        LogUtils.logInfo("Handoff-FileSessionTransportUtil", "cancelRunningTransportRequest, enter");
        if (fileSession == null) {
            Log.e("Handoff-FileSessionTransportUtil", "cancelRunningTransportRequest, mFileSession is null");
            return;
        }

        // Closing and then clearing the field makes a second cancel only log. A later sendFiles
        // then finds no channel and fails the request.
        fileSession.close();
        fileSession = null;
    }


    @Override
    public final void launch(FileInput[] transportInputs) {
        LogUtils.logInfo("Handoff-FileSessionTransportUtil", "handleTransportRequest, enter");
        if (transportInputs == null || transportInputs.length <= 0 ) {
            Log.e("Handoff-FileSessionTransportUtil", "handleTransportRequest, inputs error");
            return;
        }
        // Only the first input supplies the request's type, path, callback and JSON counts. The
        // remaining inputs matter only for the upload path list.
        currentRequest = transportInputs[0];
        if (currentRequest == null) {
            Log.e("Handoff-FileSessionTransportUtil", "handleTransportRequest, mInputToNotify is null");
            return;
        }

        // Missing or malformed counts end the request with -2 before the start is reported.
        if (!setFileInfo(currentRequest.extraInfo)) {
            Log.e("Handoff-FileSessionTransportUtil", "handleTransportRequest, set file info fail");
            notifyTransportFail(-2);
            return;
        }

        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleTransportRequest, mFileTotalCount="),
            totalCount, "Handoff-FileSessionTransportUtil");

        // 通知当前任务开始
        resultReporter.notifyStart(currentRequest);

        // Taken after notifyStart; notifyTransportSucc measures the transfer duration from this
        // moment.
        startTime = SystemClock.elapsedRealtime();

        // Only type 0 sends files from here. For any other type, launch ends after the start
        // notice.
        if (currentRequest.type == 0) {
            handleUploadRequest(transportInputs);
        }

    }

    @Override
    public final void onUris(String[] uris) {
        LogUtils.logInfo("Handoff-FileSessionTransportUtil", "onRecvFileFinished enter");

        // Each entry is a file name under DragFileManager.cacheDir, and its size comes from
        // File.length, which is 0 for a missing file. The index continues across calls: with
        // completedCount 3 and two names, they are reported as 3 and 4, and completedCount becomes
        // 5.
        for (int i = 0; i < uris.length; i++) {
            String fileName = uris[i];
            String filePath = SinkLogHelper.appendTwoStrings(new StringBuilder(),
                DragFileManager.cacheDir,
                fileName);
            File file = new File(filePath);
            long fileSize = file.length();
            int index = completedCount + i;

            resultReporter.notifySingleSuccess(fileName, totalCount,
                currentRequest.callback, index, fileSize);
        }
        completedCount += uris.length;

        // Success is reported once completedCount reaches totalCount. A call that brings in more
        // names than expected also lands there.
        if (completedCount < totalCount) {
            LogUtils.logInfo("Handoff-FileSessionTransportUtil", TextHelper.startBuilder("onRecvFileFinished, ")
                .append(completedCount)
                .append(" files received, ")
                .append(totalCount - completedCount)
                .append(" files remaining")
                .toString());
            return;
        }

        notifyTransportSucc();
    }

    @Override
    public final void onMessageType(int errCode) {
        LogUtils.logInfo("Handoff-FileSessionTransportUtil", "onSendFileFinished enter");
        // Any nonzero code fails the whole request with -10. Batches that finished earlier get no
        // separate result.
        if (errCode != 0) {
            Log.e("Handoff-FileSessionTransportUtil", "onSendFileFinished, errCode=" + errCode);
            notifyTransportFail(-10);
            return;
        }

        // Worked example for 1200 files: the first batch is 500. After it, completedCount is 500
        // and the next batch is min(700, 500) = 500, covering paths 500 to 999. Then
        // completedCount is 1000 and a last batch of 200 covers 1000 to 1199. After that,
        // completedCount is 1200 and success is reported.
        completedCount += batchSize;
        if (completedCount < totalCount) {
            LogUtils.logInfo("Handoff-FileSessionTransportUtil", TextHelper.startBuilder("onSendFileFinished, ")
                    .append(completedCount)
                    .append(" files sent, ")
                    .append(totalCount - completedCount)
                    .append(" files remaining")
                    .toString());
            batchSize = Math.min(totalCount - completedCount, 500);
            ArrayList batchPaths = new ArrayList(filePaths.subList(completedCount,
                completedCount + batchSize));
            List<String> fileNames = toStoredNames(batchPaths);
            // Sending runs on the transfer pool, with cancel handed over as the callback that
            // closes the channel.
            TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(() -> sendFiles(fileNames, batchPaths,
                () -> cancel()));
            return;
        }

        notifyTransportSucc();
    }

    @Override
    public final void onDone() {
        // Treated as failure -11. If a result was already reported, the notified flag makes this a
        // log only.
        notifyTransportFail(-11);
    }

    /**
     * Sends one batch over the session channel; the channel reports the batch end through
     * onMessageType. A send that cannot start fails the request with -10 and runs closer.
     */
    public final void sendFiles(List<String> names, List<String> paths, Runnable closer) {
        // The field is read once into a local, so a cancel on another thread that clears it cannot
        // null the channel between the check and the send. Having no channel counts as result -1.
        Channel channel = fileSession;
        int result = channel != null ? channel.sendFile(paths, names) : -1;
        if (result != 0) {
            Log.e("Handoff-FileSessionTransportUtil", "sendFiles failed, result=" + result);
            // On a first failure, notifyTransportFail has already closed the channel, so closer
            // only logs. If a result was reported earlier, notifyTransportFail returns at once and
            // closer is what closes the channel.
            notifyTransportFail(-10);
            closer.run();
        }
    }

    public final List<String> toStoredNames(List<String> filePaths) {
        // Names keep the order of the paths, so sendFile receives names and paths that match index
        // by index.
        return (List<String>) filePaths.stream()
            .map(ExtractorFunction.SPLIT_PATH)
            .map(ExtractorFunction.LAST_PATH_SEGMENT)
            .collect(Collectors.toList());
    }

    /**
     * 解析传输请求中的文件总大小和文件总数
     *
     * @param fileInfo JSON格式的文件信息
     * @return 是否解析成功
     */
    private boolean setFileInfo(String fileInfo) {
        try {
            // Both keys must be present and numeric, or false is returned. If totalCount fails,
            // the new totalLength has already been stored.
            JSONObject object = new JSONObject(fileInfo);
            totalLength = object.getLong("totalLength");
            totalCount = object.getInt("totalCount");
            return true;
        } catch (JSONException e) {
            Log.e("Handoff-FileSessionTransportUtil", SinkLogHelper.appendExceptionMessage(e,
                TextHelper.startBuilder("setFileTransportInfo JSONException: ")));
            return false;
        }
    }

    /**
     * 分批上传文件
     *
     * @param transportInputs 传输请求
     */
    private void handleUploadRequest(FileInput[] transportInputs) {
        // A null input, or a URI that resolves to no path, fails the request with -2. Paths added
        // before the failure stay in filePaths.
        for (int i = 0; i < transportInputs.length; i++) {
            if (transportInputs[i] == null) {
                Log.e("Handoff-FileSessionTransportUtil", TextHelper.concatStringIntString(
                        "handleUploadRequest, input index=", i, " is null"));
                notifyTransportFail(-2);
                return;
            }
            Uri uri = Uri.parse(transportInputs[i].path);
            String filePath = FileUtils.getFilePathFromUri(context, uri);
            if (TextUtils.isEmpty(filePath)) {
                Log.e("Handoff-FileSessionTransportUtil", "handleUploadRequest, file path is null");
                notifyTransportFail(-2);
                return;
            }
            filePaths.add(filePath);
        }

        // The subList ranges are driven by totalCount, so a path count that differs from it is
        // rejected with -2 before anything is sent.
        if (filePaths.size() != totalCount) {
            Log.e("Handoff-FileSessionTransportUtil", "handleUploadRequest, inconsistent file count");
            notifyTransportFail(-2);
            return;
        }
        //文件数量大于500，会分批传输，依次传输前500个文件
        batchSize = Math.min(totalCount, 500);
        ArrayList batchPaths = new ArrayList(filePaths.subList(0, batchSize));
        List<String> fileNames = toStoredNames(batchPaths);
        TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(() -> sendFiles(fileNames, batchPaths,
            () -> cancel()));
    }

    /**
     * 根据传输方向获取结果类型
     *
     * @return 结果类型，方向无效时返回-1
     */
    private int getTransportResultType() {
        // Maps direction 0 to result type 4 and direction 1 to 5; any other direction logs and
        // gives -1.
        int direction = currentRequest.type;
        if (direction != 0) {
            if (direction != 1) {
                Log.e("Handoff-FileSessionTransportUtil", "getTransportResultType, invalid type");
                return -1;
            }
            return 5;
        }
        return 4;
    }

    /**
     * 通知传输失败结果
     *
     * @param errorCode 结果
     */
    public final void notifyTransportFail(int errorCode) {
        // getAndSet flips the flag atomically, so among repeated or concurrent calls to this
        // method and notifyTransportSucc, only the first one reports.
        if (notified.getAndSet(true)) {
            LogUtils.logInfo("Handoff-FileSessionTransportUtil", "notifyTransportFail, already notified");
            return;
        }
        int resultType = getTransportResultType();
        resultReporter.notifyResult(resultType, errorCode, currentRequest.path,
                currentRequest.callback, currentRequest.type);
        // On every failure that passes the flag, the transport is removed from the reporter by
        // kind and the channel is closed.
        resultReporter.removeTransport(kind);
        cancel();
    }

    /**
     * 通知传输成功结果
     */
    public final void notifyTransportSucc() {
        if (notified.getAndSet(true)) {
            LogUtils.logInfo("Handoff-FileSessionTransportUtil", "notifyTransportSucc, already notified");
            return;
        }

        // Duration is in milliseconds, so speed = bytes / 1048576 / ms * 1000 in MiB/s; for
        // example, 10485760 bytes in 2000 ms gives 5.0. A duration of 0 gives Infinity, or NaN
        // with zero bytes, and the value is only logged.
        long transTime = SystemClock.elapsedRealtime() - startTime;
        double aveSpeed = totalLength / 1048576d / transTime * 1000;

        LogUtils.logInfo("Handoff-FileSessionTransportUtil", TextHelper.startBuilder("notifyTransportSucc, direction=")
                .append(currentRequest.type)
                .append(", count=")
                .append(totalCount)
                .append(", size=")
                .append(totalLength)
                .append(", aveSpeed=")
                .append(aveSpeed)
                .append("M/s")
                .toString());

        // 设置传输文件的个数、大小、时间到埋点工具
        DragDropReportManager.getInstance().setTransferFileMsg(totalCount, totalLength, transTime);

        resultReporter.notifySuccess(currentRequest.path, currentRequest.type,
                currentRequest.callback, totalLength);
        resultReporter.removeTransport(kind);
        // On success the channel is closed only for type 1; for type 0 it stays open.
        if (currentRequest.type == 1) {
            cancel();
        }
    }

}
