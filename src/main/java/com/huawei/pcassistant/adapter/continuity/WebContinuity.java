/*
 * Carries web content from the content sensor to a peer device and, on the receiving side, to the
 * digest service named by HITOUCH_SERVICE. On the sending side, the content sensor service is
 * bound and DigestQueryTask polls it on workHandler. The reply and prepareTransfer together pass
 * the handleQueryResult gate, and processContentSensorData then packs the data into a SessionInfo.
 * On the receiving side, handleData unpacks that SessionInfo, and the getLocalDevice callbacks
 * pass received files on to the digest service. Replies and timeouts from that service come back
 * as messages 3 and 4 on workHandler, and reportResult and reportFault each record only once.
 */
package com.huawei.pcassistant.adapter.continuity;

import app.continuity.SinkContinuityManager;
import app.handoff.dfx.HandoffBdReport;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.OpenFileUtils;
import app.handoff16.HandoffUtils;
import app.handoff2.FileTransferCallback;
import app.onehop2.ContinuityManager;
import app.onehop2.OneHopViewManager;
import app.onehop2.OnehopApiRecord;
import app.onehop2.SessionInfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.huawei.android.app.StatusBarManagerEx;
import com.huawei.pcassistant.adapter.dft.DftReporter;

import com.huawei.pcassistant.adapter.sinkadapter.continuity.notification.SinkContinuityNotificationManger;
import handoff4.JsonUtil;

import ipc.contentsensor.IContentSensorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * <p>
 * Web continuity, need to query contentsensor service
 * </p>
 *
 */
public final class WebContinuity extends Continuity {
    private static final String TAG = "Handoff-WebContinuity";

    /**
     * Delay between file-size rechecks in processContentSensorData, while a shared file is not yet
     * readable.
     */
    public static final Long RETRY_DELAY_MS = 500L;

    /** Result code told to the content sensor when its content reached hitouch. */
    public static final int CONTENT_SENSOR_SUCCESS = 0;

    /**
     * Exact component that sendToHitouch checks for; only when exactly one service resolves to it
     * is the digest sent.
     */
    public static final ComponentName HITOUCH_SERVICE = new ComponentName("com.huawei.hitouch",
            "com.huawei.hitouch.digestmodule.service.DigestHandoffService");

    /**
     * Set on connect and nulled on disconnect; DigestQueryTask keeps retrying while this is null,
     * until its attempts run out.
     */
    public IContentSensorService contentSensorService;

    /**
     * Connection whose presence lets clearConnection unbind; nulled once unbound so the unbind
     * runs only once.
     */
    public ContentSensorConnection connection;

    /**
     * Counts the rechecks in processContentSensorData when there is neither a file size nor a URL;
     * reset to 0 only when the rechecks give up.
     */
    public int fileCheckRetryCount = 0;

    /**
     * Holds zero or one URI, because buildUriList keeps only params.shareUri.
     */
    public List<Uri> fileUris = null;

    /**
     * The last content sensor reply code paired with its parsed data (null if parsing failed);
     * handleQueryResult reads it once both gate flags are set.
     */
    public Pair<Integer, ContentSensorData> queryResult = null;

    /**
     * File name shown in the progress notification; handleData sets it only when exactly one URI
     * is shared.
     */
    public String sharedUrl;

    /**
     * Counts DigestQueryTask attempts; after five failed ones it is reset and code 109 is sent.
     */
    public int digestRetryCount = 0;

    /**
     * 0 when only a URL is continued and no file is sent, 1 when a file within the size limit is
     * sent; this value decides the timeout, the reconnect need and the report action codes.
     */
    public int continuityState = 0;

    /**
     * First half of the handleQueryResult gate, set when a content sensor reply has been parsed.
     */
    public boolean contentSensorQueried = false;

    /**
     * Second half of the gate, set by prepareTransfer; clearConnection resets it, so code that
     * must keep it saves it first.
     */
    public boolean serviceBound = false;

    /**
     * When set, onResult skips the receive-result notification, so a transfer the user cancelled
     * shows no result.
     */
    public boolean fileTransferCancelled = false;

    /**
     * Data received from the peer in handleData; its digest text is what sendToHitouch forwards.
     */
    public ContentSensorData contentSensorData;

    /**
     * Set by the first reportResult call so later calls return at once; one result is recorded per
     * continuity.
     */
    public AtomicBoolean reportSent = new AtomicBoolean(false);

    /**
     * Set by the first reportFault call and also by a successful result, so a fault is never
     * recorded after success.
     */
    public AtomicBoolean faultReported = new AtomicBoolean(false);

    /**
     * Checked by the timeout branch for message 3 to decide whether to show the connect-failure
     * notification.
     */
    public AtomicBoolean hitouchResponded = new AtomicBoolean(false);

    /**
     * Runs the query, digest, timeout and reply messages on HandoffThread's looper; onNotified
     * nulls it, and every use checks for null.
     */
    public HandoffHandler workHandler = new HandoffHandler(HandoffThread.ensureLooper());

    public WebContinuity(final Context context, final Handler handler) {
        super(context, handler);
    }

    /**
     * Receives the content sensor binder and starts polling it for content.
     */
    public final class ContentSensorConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            if (service == null) {
                Log.e(TAG, "service is null");
                return;
            }
            LogUtils.logInfo(TAG, "onServiceConnected");
            // The query is posted to workHandler rather than run here, so the remote call and its
            // retries happen on workHandler's looper instead of the binding callback thread.
            contentSensorService = IContentSensorService.Stub.asInterface(service);
            if (workHandler != null) {
                workHandler.post(new DigestQueryTask());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the interface is dropped; the binding stays until clearConnection, and a
            // running DigestQueryTask keeps retrying until its attempts run out.
            contentSensorService = null;
        }
    }

    /**
     * Unbinds only when both a connection and a context exist, but always resets both gate flags,
     * so handleQueryResult does nothing until a new reply and a new prepareTransfer arrive.
     */
    public static void clearConnection(WebContinuity webContinuity) {
        if (webContinuity.connection != null && webContinuity.context != null) {
            webContinuity.context.unbindService(webContinuity.connection);
            LogUtils.logInfo(TAG, "unbind ContentSensor service");
            webContinuity.connection = null;
        }
        webContinuity.serviceBound = false;
        webContinuity.contentSensorQueried = false;
    }

    /**
     * Sending side: checks the content sensor data, decides between URL-only and file mode, and
     * sends the data to the peer as a SessionInfo; it may re-post itself while a shared file is
     * not yet readable.
     */
    public final void processContentSensorData(ContentSensorData data, String path) {
        LogUtils.logInfo(TAG, "processContentSensorData");

        // Data with neither a URL nor a shareUri has nothing to continue, so it is handled as a
        // page the peer can't take.
        boolean isDataInvalid = data == null
                || (TextUtils.isEmpty(data.getUrl())
                && (data.getParams() == null || TextUtils.isEmpty(data.getParams().shareUri)));
        if (isDataInvalid) {
            Log.e(TAG, "both url and shareUri are invalid");
            handlePeerUnsupported();
            return;
        }

        fileUris = buildUriList(data.getParams());
        long fileSize = computeFileSize(fileUris);
        // peerId is set before any branch so that every reportResult below names the source.
        this.peerId = data.getSource();

        // lastEventTime is used as the size limit in megabytes; for example, 300 would give 300 *
        // 1024 * 1024 = 314,572,800 bytes.
        LogUtils.logDebug(TAG, "mMaxFileSize:" + lastEventTime);

        // A size of zero also covers unreadable or missing files, since computeFileSize skips
        // those.
        if (fileSize <= 0) {
            // A URL with no readable file is still continued, in URL-only mode.
            if (!TextUtils.isEmpty(data.getUrl())) {
                continuityState = 0;
                notifyFileEvent(path);
            } else if (fileCheckRetryCount++ < 10) {
                if (workHandler != null) {
                    workHandler.postDelayed(() -> processContentSensorData(data, path), RETRY_DELAY_MS);
                }
                return;
            } else {
                Log.e(TAG, "both file size and url are invalid");
                fileCheckRetryCount = 0;
                notifyStatus(10, filePath);
                int costTime = (int) (System.currentTimeMillis() - createTime);
                reportResult(peerId, costTime, ResultType.READ_FILE_FAILED, 0);
                return;
            }
        } else {
            // In file mode the remote Wi-Fi disconnect is notified unless a pairing is running.
            if (fileSize > 0 && fileSize <= (lastEventTime * 1024L * 1024L)) {
                continuityState = 1;
                boolean isPairing = HandoffConnMgr.getInstance().mIsPairing;
                if (!isPairing) {
                    HandoffConnMgr.getInstance().notifyRemoteWifiDisconnected();
                }
            } else {
                // Files over the lastEventTime-megabyte limit are refused, and the limit is shown
                // to the user.
                Log.e(TAG, "read file more than 300M");
                notifyStatus(0, filePath);
                OneHopViewManager.getInstance().showExceedSizeFailed(lastEventTime);
                int costTime = (int) (System.currentTimeMillis() - createTime);
                reportResult(peerId, costTime, ResultType.FILE_EXCEED_SIZE, 0);
                return;
            }
        }
        LogUtils.logDebug(TAG, "mContinuityState:" + continuityState);

        // The fields are reused as a carrier: sessionKey holds the source, deviceAddress the
        // title, extraInfo the URL, deviceName the whole data as JSON and status the mode.
        // handleData reads deviceName and status back on the peer.
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.sessionKey = data.getSource();
        sessionInfo.deviceAddress = data.getTitle();
        sessionInfo.extraInfo = data.getUrl();
        sessionInfo.deviceName = JsonUtil.toJson(data).orElse(null);
        sessionInfo.channelType = BusinessType.WEB.getType();
        sessionInfo.status = continuityState;
        Optional.ofNullable(sessionInfo).ifPresent(entry -> {
            if (handoffChannel != null) {
                handoffChannel.sendContinuityPara(entry);
            }
        });

        // Only URL-only mode counts as a success here with action 1; file mode records its result
        // later, in the getRemoteDevice callbacks.
        if (continuityState == 0) {
            int costTime = (int) (System.currentTimeMillis() - createTime);
            reportResult(peerId, costTime, ResultType.SUCC, 1);
        }
    }

    /**
     * Shows status 8 when a video is in front; otherwise it shows status 0, closes the status bar
     * panels and shows the unsupported-page failure. Both cases record FRONT_PAGE_UNSUPPORT with
     * an empty peer id.
     */
    public final void handlePeerUnsupported() {
        if (ContinuityManager.getInstance().isVideoFront()) {
            notifyStatus(8, filePath);
            LogUtils.logInfo(TAG, "peer device unsupport video continuity");
        } else {
            notifyStatus(0, filePath);
            StatusBarManagerEx.collapsePanels(context);
            OneHopViewManager.getInstance().notifyPageUnSupportContinuityFail();
        }
        reportResult("", (int) (System.currentTimeMillis() - createTime),
                ResultType.FRONT_PAGE_UNSUPPORT, 0);
    }

    /**
     * Ends the receiving side: records the result with action 2, stops the digest service, then
     * cancels the timeouts.
     */
    public final void finishWithResult(ResultType result) {
        reportResult(contentSensorData.getSource(), 0, result, 2);
        stopHitouchService();
        cancelPendingTimeouts();
    }

    /**
     * Every digest reply goes as message 2, with the result code in arg1 and the raw text in obj,
     * whatever `what` is passed.
     */
    public final void sendDigestMessage(int what, String digest) {
        if (workHandler != null) {
            Message msg = workHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = what;
            msg.obj = digest;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Clears the hitouch timeout on workHandler, clears message 1 on the base handler and sends it
     * message 3.
     */
    public final void cancelPendingTimeouts() {
        if (workHandler != null) {
            workHandler.removeMessages(3);
        }
        if (handler != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Writes the URL into the params object of the parsed data; updateShareUri does the same for
     * the digest text, which sendToHitouch prefers.
     */
    public final void setContentSensorUrl(String url) {
        if (contentSensorData == null) {
            Log.e(TAG, "mReceiveContentSensorData is null");
            return;
        }
        if (contentSensorData.getParams() != null) {
            contentSensorData.getParams().shareUri = url;
        }
    }

    /**
     * The digest text is a JSON string with a "params" object, and shareUri is replaced inside it.
     * Text without "params", or text that fails to parse, is left as it was.
     */
    public final void updateShareUri(String shareUri) {
        if (contentSensorData == null) {
            Log.e(TAG, "mReceiveContentSensorData is null");
            return;
        }

        String digestText = contentSensorData.getDigestText();
        if (TextUtils.isEmpty(digestText)) {
            LogUtils.logInfo(TAG, "digestText is empty");
            return;
        }
        try {
            JSONObject dataJsonObject = new JSONObject(digestText);
            if (dataJsonObject.has("params")) {
                JSONObject paramsObject = dataJsonObject.getJSONObject("params");
                paramsObject.put("shareUri", shareUri);
                contentSensorData.setDigestText(dataJsonObject.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse contentSensorData exception");
        }
    }

    /**
     * Stops the service by action and package, with no explicit component.
     */
    public final void stopHitouchService() {
        if (context != null) {
            Intent intent = new Intent("com.huawei.hitouch.action.ACTION_HANDOFF");
            intent.setPackage("com.huawei.hitouch");
            context.stopService(intent);
        }
    }

    /**
     * Polls the content sensor: counts 0 to 4 allow five queries 100 ms apart; on the sixth run
     * the count is 5, so it is reset and code 109 is sent.
     */
    public final class DigestQueryTask implements Runnable {
        @Override
        public final void run() {
            if (digestRetryCount++ < 5) {
                String digestData = null;
                try {
                    if (contentSensorService != null) {
                        digestData = contentSensorService.getSensorContent();
                    }
                } catch (RemoteException e) {
                    LogUtils.logInfo(TAG, "getDigestData exception");
                }
                // A null reply, whether from a null service or a RemoteException, falls through to
                // the retry post at the end.
                if (digestData != null) {
                    int msgCode;
                    // An empty JSON object, or text that isn't JSON, is sent as 110; any other
                    // text is sent as 111.
                    if (isDigestEmpty(digestData)) {
                        msgCode = 110;
                    } else {
                        msgCode = 111;
                    }
                    sendDigestMessage(msgCode, digestData);
                    // The service is unbound once any non-null reply is received. The handoff link
                    // flag is kept, since the link state does not change with the unbind.
                    boolean linkReady = serviceBound;
                    clearConnection(WebContinuity.this);
                    serviceBound = linkReady;
                    return;
                }
            } else {
                LogUtils.logInfo(TAG, "have retry 5 times , still fail");
                digestRetryCount = 0;
                sendDigestMessage(109, null);
                reportFault(5);
                return;
            }
            if (workHandler != null) {
                workHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Turns each reply of the digest service into message 4 on workHandler, so the replies are
     * handled on the same looper as the timeouts.
     */
    public class HitouchResultReceiver extends ResultReceiver {
        public HitouchResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            LogUtils.logDebug(TAG, "onReceiveResult resultCode =" + resultCode);
            if (workHandler != null) {
                Message msg = workHandler.obtainMessage();
                msg.what = 4;
                msg.arg1 = resultCode;
                workHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Message 2 carries a content sensor reply, 4 a digest service reply, 3 the digest service
     * timeout and 1 the content sensor query timeout.
     */
    public final class HandoffHandler extends Handler {
        public HandoffHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logDebug(TAG, "handleMessage msg: " + msg.what);
            switch (msg.what) {
                case 2:
                    handleGetDigestResponse(msg.arg1, msg.obj);
                    break;
                case 4:
                    handleHitouchResponse(msg.arg1);
                    break;
                case 3:
                    // Whatever this check gives, the failure is recorded and the digest service is
                    // stopped.
                    if (!hitouchResponded.get()) {
                        SinkContinuityNotificationManger.getInstance().showConnectFailNotification();
                    }
                    reportResult(contentSensorData.getSource(), 0, ResultType.FAILED, 2);
                    reportFault(8);
                    stopHitouchService();
                    cancelPendingTimeouts();
                    break;
                case 1:
                    // Reached only if message 1 was not cancelled by handleGetDigestResponse, so
                    // no reply arrived in time.
                    notifyStatus(10, filePath);
                    OneHopViewManager.getInstance().showContinuityFailed();
                    reportResult("", (int) (System.currentTimeMillis() - createTime),
                            ResultType.FAILED, 0);
                    clearConnection(WebContinuity.this);
                    reportFault(4);
                    Log.e(TAG, "contentSensor data query timeout");
                    break;
                default:
                    LogUtils.logWarn(TAG, "handleMessage unknown: " + msg.what);
                    break;
            }
        }

        /**
         * Cancels the query timeout first, so that a late message 1 can't also fail a query that
         * was answered.
         */
        private void handleGetDigestResponse(int msgCode, Object obj) {
            removeMessages(1);

            // The reply is a JSON object whose "digestText" member is itself an object, and that
            // object is parsed into ContentSensorData. A non-string obj, a missing member or a
            // parse error leaves the data null, but the code is still stored.
            ContentSensorData data = Optional.ofNullable(obj instanceof String ? (String) obj : null).map(text -> {
                ContentSensorData parsedData = null;
                try {
                    JSONObject messageObject = new JSONObject(text);
                    if (messageObject.has("digestText")) {
                        JSONObject digestTextObject = messageObject.getJSONObject("digestText");
                        parsedData = JsonUtil.fromJson(digestTextObject.toString(), ContentSensorData.class)
                                .orElse(null);
                        // When the parsed data has no digest text of its own, the raw object
                        // string is kept, so that sendToHitouch can forward the original JSON.
                        if (parsedData != null && TextUtils.isEmpty(parsedData.getDigestText())) {
                            parsedData.setDigestText(digestTextObject.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "createContentSensorData exception");
                }
                return parsedData;
            }).orElse(null);

            // Stores the pair and sets the first gate flag; handleQueryResult does nothing until
            // prepareTransfer has also run.
            queryResult = new Pair<>(msgCode, data);
            contentSensorQueried = true;
            handleQueryResult();
        }

        /**
         * 113 restarts the eight-second window of message 3 and 112 cancels it. 114 and 111 end
         * the continuity as refused or succeeded. 110 fails it only in file mode, and codes not
         * listed are only logged.
         */
        private void handleHitouchResponse(int responseCode) {
            switch (responseCode) {
                case 113:
                    if (workHandler != null) {
                        workHandler.removeMessages(3);
                        workHandler.sendEmptyMessageDelayed(3, 8000L);
                    }
                    break;
                case 112:
                    if (workHandler != null) {
                        workHandler.removeMessages(3);
                    }
                    break;
                case 114:
                    SinkContinuityNotificationManger.getInstance().showConnectFailNotification();
                    finishWithResult(ResultType.WEB_CONTINUITY_REFUSED);
                    break;
                case 111:
                    finishWithResult(ResultType.SUCC);
                    break;
                case 110:
                    if (continuityState == 1) {
                        finishWithResult(ResultType.FAILED);
                        reportFault(7);
                    }
                    break;
                default:
                    Log.w(TAG, "handleHitouchResponse unknown: " + responseCode);
                    break;
            }
        }
    }

    /**
     * The flag is set before the base class cancels, so onResult, if it runs then, already sees
     * it.
     */
    @Override
    public final void cancelFileTransfer() {
        LogUtils.logInfo(TAG, "cancelFileTransfer");
        fileTransferCancelled = true;
        super.cancelFileTransfer();
    }

    /**
     * Nulling workHandler stops further posts, since every use is null-checked. Messages already
     * queued on it are not removed here.
     */
    @Override
    public final void onNotified() {
        // filePath and queryResult are cleared as well, so a later handleQueryResult returns at
        // its null check.
        filePath = null;
        queryResult = null;
        workHandler = null;
    }

    @Override
    public final List<Uri> getLocalFilePaths() {
        // A null list is returned as an empty list.
        if (fileUris == null || fileUris.size() <= 0) {
            return Collections.emptyList();
        }
        LogUtils.logInfo(TAG, "get reader file paths");
        return fileUris;
    }

    /**
     * Receiving side: these callbacks track progress and, on success, hand the received file to
     * the digest service.
     */
    @Override
    public final Optional<FileTransferCallback> getLocalDevice() {
        return Optional.of(new FileTransferCallback() {
            @Override
            public void onStart(String fileName, int what) {
                LogUtils.logInfo(TAG, "Recv onStart do your things");
            }

            @Override
            public void onProgress(String srcFileName, long totalLength, long processLength, int noOfHandledFile,
                                   int totalNoOfFiles) {
                String msgBuilder = "Recv onProgressChanged, filePath: " +
                        srcFileName +
                        ", totalLength: " +
                        totalLength +
                        ", hasSent: " +
                        processLength +
                        ", totalNum: " +
                        noOfHandledFile +
                        ", currentIndex: " +
                        totalNoOfFiles;
                LogUtils.logInfo(TAG, msgBuilder);
                // Progress is shown only for files over 4 MiB, which is 4,194,304 bytes.
                final int fileSizeThreshold = 1024 * 1024 * 4;
                if (totalLength > fileSizeThreshold) {
                    final int percentMax = 100;
                    // For example, 2,097,152 of 8,388,608 bytes gives 0.25 * 100, rounded to 25.
                    int percent = Math.round(processLength * (float) percentMax / totalLength);
                    LogUtils.logInfo(TAG, "percent: " + percent);
                    SinkContinuityNotificationManger.getInstance().showReceiveFileProgressNotification(percent, sharedUrl,
                            totalLength);
                }
            }

            @Override
            public void onSuccess(String destFileName, int fileType, long currentLength) {
                LogUtils.logInfo(TAG, "Recv onSuccess do your things");
                SinkContinuityNotificationManger.getInstance().cancelProgressNotification();
                // If the hand-off fails, the timeouts are cleared at once. Otherwise a new
                // eight-second timeout is armed, and the content sensor is told that its content
                // arrived.
                if (!sendToHitouch()) {
                    cancelPendingTimeouts();
                } else {
                    if (workHandler != null) {
                        workHandler.removeMessages(3);
                        workHandler.sendEmptyMessageDelayed(3, 8000L);
                    }
                    Optional.ofNullable(contentSensorData).ifPresent(entry -> {
                        if (contentSensorService != null) {
                            try {
                                contentSensorService.onSensorContentAction(entry.getSource(),
                                        CONTENT_SENSOR_SUCCESS, entry.getDigestText());
                            } catch (RemoteException e) {
                                Log.e(TAG, "onSensorContentAction exception");
                            }
                        }
                    });
                }
            }

            @Override
            public void onResult(String destFileName, int failedReason, int fileType) {
                String msgBuilder = "Recv onFailure, reason: " +
                        failedReason +
                        ", serviceType: " +
                        fileType;
                LogUtils.logDebug(TAG, msgBuilder);
                if (handler == null) {
                    Log.e(TAG, "mContinuityHandler null error.");
                    return;
                }
                SinkContinuityNotificationManger.getInstance().cancelProgressNotification();
                SinkContinuityManager manager = SinkContinuityManager.getInstance();
                // The flag is read under the manager's lock; once the connection has failed, the
                // messages are left as they are.
                synchronized (manager) {
                    boolean connectionFailed = manager.connectionFailed.get();
                    if (connectionFailed) {
                        return;
                    }
                }
                if (!fileTransferCancelled) {
                    SinkContinuityNotificationManger.getInstance().showReceiveResultNotification();
                }
                handler.removeMessages(1);
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onSingleSuccess(String destFileName, int fileType, int noOfHandledFile, long fileLength) {
                String msgBuilder = "Recv onSingleSuccess, destFileName: " +
                        destFileName +
                        ", index: " +
                        fileType +
                        ", totalNum: " +
                        noOfHandledFile +
                        ", currentLength: " +
                        fileLength;
                LogUtils.logInfo(TAG, msgBuilder);
                if (HandoffUtils.getCurrentApplication() == null) {
                    Log.e(TAG, "get application failed.");
                    return;
                }
                // The returned uri gets read permission for the package that sendToHitouch
                // targets, and is written both into the params and into the digest text, so the
                // digest sent in onSuccess names the local file.
                File file = new File(destFileName);
                Uri uri = FileProvider.b(HandoffUtils.getCurrentApplication(), file);
                HandoffUtils.getCurrentApplication()
                        .grantUriPermission("com.huawei.hitouch", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uri != null) {
                    setContentSensorUrl(uri.toString());
                    updateShareUri(uri.toString());
                } else {
                    Log.e(TAG, "uri is null");
                }
            }
        });
    }

    /**
     * Sending side: records the transfer timing and, on success, notifies the file event and
     * records the result with action 2.
     */
    @Override
    public final Optional<FileTransferCallback> getRemoteDevice() {
        return Optional.of(new FileTransferCallback() {
            @Override
            public void onStart(String destFileName, int fileType) {
                LogUtils.logInfo(TAG, "onStart");
                HandoffBdReport.getContinuityApiEntry().setFileTransferTimeBegin(System.currentTimeMillis());
            }

            @Override
            public void onProgress(String destFileName, long totalLength, long processLength,
                                   int totalNoOfFiles, int noOfHandledFile) {
            }

            @Override
            public void onSuccess(String destFileName, int fileType, long currentLength) {
                LogUtils.logInfo(TAG, "onSuccess and notify to control center.");
                // Uses filePath, not destFileName, so the event names the path this continuity was
                // created for.
                notifyFileEvent(filePath);

                HandoffBdReport.getContinuityApiEntry().setFileTransferTimeEnd(System.currentTimeMillis());
                HandoffBdReport.getContinuityApiEntry().setOffLineFileSize(currentLength);
                int costTime = (int) (System.currentTimeMillis() - createTime);
                reportResult(peerId, costTime, ResultType.SUCC, 2);
            }

            @Override
            public void onResult(String destFileName, int failedReason, int fileType) {
                LogUtils.logInfo(TAG, "onFailure do your things");

                HandoffBdReport.getContinuityApiEntry().setFileTransferTimeEnd(System.currentTimeMillis());
                int costTime = (int) (System.currentTimeMillis() - createTime);
                reportResult(peerId, costTime, ResultType.FAILED, 2);
            }

            @Override
            public void onSingleSuccess(String destFileName, int fileType, int totalNoOfFiles, long currentLength) {
            }
        });
    }

    /**
     * The handoff link is up: this is the second half of handleQueryResult's gate (the first is
     * the content sensor's answer), so a result that came in earlier is handled now.
     */
    public final void prepareTransfer() {
        // Sets the second gate flag, so the check can go through whichever of the two events comes
        // last.
        LogUtils.logInfo(TAG, "prepareTransfer");
        serviceBound = true;
        handleQueryResult();
    }

    @Override
    public final void startTransfer() {
        if (workHandler != null) {
            // Posting runs prepareTransfer on workHandler's looper, the same one that sets the
            // first gate flag in handleGetDigestResponse, so both flags are set and checked on one
            // thread.
            workHandler.post(() -> {
                prepareTransfer();
            });
        }
    }

    @Override
    public final void handleData(SessionInfo sessionInfo) {
        contentSensorData = JsonUtil.fromJson(sessionInfo.deviceName,
                ContentSensorData.class).orElse(null);
        if (contentSensorData == null) {
            return;
        }
        fileUris = buildUriList(contentSensorData.getParams());
        // A file name is derived only for exactly one non-null URI, and it is used by the progress
        // notification.
        if (fileUris != null && fileUris.size() == 1 && fileUris.get(0) != null) {
            sharedUrl = OpenFileUtils.getInstance().getFileName(fileUris.get(0).toString());
        }
        continuityState = sessionInfo.status;
        LogUtils.logDebug(TAG, "mContinuityState:" + continuityState);

        // In URL-only mode no file arrives, so shareUri is emptied in both places and the digest
        // is sent at once. In file mode the send waits for the getLocalDevice onSuccess callback.
        if (continuityState == 0) {
            setContentSensorUrl("");
            updateShareUri("");

            if (sendToHitouch()) {
                reportResult(contentSensorData.getSource(), 0, ResultType.SUCC, 1);
            }
        }
    }

    @Override
    public final boolean needsReconnect() {
        LogUtils.logInfo(TAG, "isFileTransferMode");
        // True only in file mode, where a file transfer connection is needed.
        return continuityState == 1;
    }

    @Override
    public final long getTimeout() {
        // File mode allows 30,000 ms; URL-only mode allows 5,000 ms.
        if (needsReconnect()) {
            return 30 * 1000L;
        } else {
            return 5 * 1000L;
        }
    }

    /**
     * The first call records the result and every later one is dropped. A success also blocks
     * later fault reports, because it sets faultReported.
     */
    public final void reportResult(String peerId, int costTime, ResultType type, int actionType) {
        if (reportSent.get()) {
            LogUtils.logInfo(TAG, "no need report big data repeatedly");
            return;
        }
        reportSent.set(true);
        if (type == ResultType.SUCC) {
            faultReported.set(true);
        }

        OnehopApiRecord apiRecord = HandoffBdReport.getContinuityApiEntry();
        apiRecord.setPeerId(peerId);
        apiRecord.setResult(type.getValue());
        apiRecord.setCostTime(costTime);
        apiRecord.setActionType(actionType);
        apiRecord.setBusinessType(3);
        HandoffBdReport.reportContinuityApiEvent(apiRecord);
    }

    public final void reportFault(int hitouchFaultCode) {
        // Only the first fault code passed is recorded, and none is recorded after a successful
        // result.
        if (faultReported.get()) {
            LogUtils.logInfo(TAG, "no need report fault data repeatedly");
            return;
        }
        faultReported.set(true);
        DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010003,
                hitouchFaultCode);
    }

    private boolean isDigestEmpty(String digest) {
        try {
            JSONObject digestObj = new JSONObject(digest);
            // An empty object such as "{}" counts as empty; text that fails to parse also counts
            // as empty.
            return digestObj.length() == 0;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Gives a one-element list when shareUri is non-empty and an empty list otherwise, including
     * for null params.
     */
    public final List<Uri> buildUriList(ContentSensorData.ContentSensorParam params) {
        if (params == null) {
            Log.e(TAG, "contentSensorData is null");
            return Collections.emptyList();
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        if (params.shareUri != null && !params.shareUri.isEmpty()) {
            uriList.add(Uri.parse(params.shareUri));
            return uriList;
        }
        return Collections.emptyList();
    }

    /**
     * Adds the channel size of each stream that is a FileInputStream. Other stream types add
     * nothing, and unreadable URIs are logged and skipped, so a result of 0 means nothing readable
     * was found.
     */
    public final long computeFileSize(List<Uri> uris) {
        long fileSize = 0L;
        if (uris == null || uris.size() <= 0) {
            return fileSize;
        }
        for (Uri uri : uris) {
            try (InputStream is = HandoffUtils.getCurrentApplication()
                    .getContentResolver()
                    .openInputStream(uri)) {
                if (is instanceof FileInputStream) {
                    FileInputStream fis = (FileInputStream) is;
                    fileSize = fileSize + fis.getChannel().size();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "[FileNotFoundException]");
            } catch (IOException e) {
                Log.e(TAG, "[IOException]");
            } catch (SecurityException e) {
                Log.e(TAG, "[SecurityException]");
            }
        }
        return fileSize;
    }

    /**
     * Acts only after both the content sensor reply and prepareTransfer. 111 with data goes on to
     * processContentSensorData; 110, 108, 109 and 112 end the continuity; other codes do nothing.
     */
    public final void handleQueryResult() {
        boolean bothQueried = contentSensorQueried && serviceBound;
        if (!bothQueried) {
            return;
        }
        Pair<Integer, ContentSensorData> resultPair = queryResult;
        // The path is read before the switch, so processContentSensorData and its delayed retries
        // keep this value even if filePath changes later.
        String path = filePath;
        if (resultPair == null) {
            Log.e(TAG, "pairContentSensorData is null");
            return;
        }
        String resultLog = "contentSensor query result code:" + resultPair.first;
        LogUtils.logInfo(TAG, resultLog);
        int resultCode = resultPair.first;
        switch (resultCode) {
            case 112:
                notifyStatus(10, filePath);
                reportResult("", (int) (System.currentTimeMillis() - createTime),
                        ResultType.VERSION_UNSUPPORT, 0);
                LogUtils.logInfo(TAG, "cs version unsupport web continuity");
                break;
            case 110:
                handlePeerUnsupported();
                break;
            case 108:
                notifyStatus(10, filePath);
                reportResult("", (int) (System.currentTimeMillis() - createTime),
                        ResultType.FAILED, 0);
                break;
            case 109:
                notifyStatus(10, filePath);
                reportResult("", (int) (System.currentTimeMillis() - createTime),
                        ResultType.FAILED, 0);
                break;
            case 111:
                // A 111 reply whose data failed to parse is dropped here, with no status or
                // report.
                if (resultPair.second != null) {
                    processContentSensorData(resultPair.second, path);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the service intent was started; both failure paths record a result
     * with action 1 in URL-only mode and 2 in file mode.
     */
    public final boolean sendToHitouch() {
        if (context == null) {
            Log.e(TAG, "sendCSDataToHitouch: mContext is null");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent queryIntent = new Intent("com.huawei.hitouch.action.ACTION_HANDOFF").setComponent(HITOUCH_SERVICE);
        List<ResolveInfo> queryServicesList = packageManager.queryIntentServices(queryIntent, 0);
        // Exactly one matching service is required; zero or several resolved services are treated
        // as an unsupported version.
        boolean isSupport = queryServicesList != null && queryServicesList.size() == 1;
        if (isSupport) {
            try {
                Intent intent = new Intent("com.huawei.hitouch.action.ACTION_HANDOFF");
                intent.putExtra("intention_deliver_digest", "start_continuity");
                Parcel parcel;
                parcel = Parcel.obtain();
                // The receiver is written to a Parcel and read back through
                // ResultReceiver.CREATOR. The copy is a plain ResultReceiver that forwards to this
                // one over binder, so the other process never needs the HitouchResultReceiver
                // class. Replies still arrive as message 4 on workHandler.
                ResultReceiver receiver = new HitouchResultReceiver(workHandler);
                // The parcel is rewound before it is read back and recycled after, since
                // createFromParcel reads from the current position.
                receiver.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                ResultReceiver receiverSend = ResultReceiver.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                intent.putExtra("digest_receiver", receiverSend);
                // The stored digest text, which may have been updated with the local file URI, is
                // preferred; otherwise the data is serialized as JSON, and an empty string is sent
                // if even that fails.
                String digestJson =
                        contentSensorData != null && !TextUtils.isEmpty(contentSensorData.getDigestText())
                                ? contentSensorData.getDigestText()
                                : JsonUtil.toJson(contentSensorData).orElse("");
                intent.putExtra("digest", digestJson);
                intent.putExtra("handoff_package_name", context.getPackageName());
                intent.setPackage("com.huawei.hitouch");
                LogUtils.logInfo(TAG, "startForegroundService");
                context.startForegroundService(intent);
                return true;
            } catch (SecurityException e) {
                Log.e(TAG, "start hitouch service exception");
                int action = continuityState == 0 ? 1 : 2;
                reportResult(contentSensorData.getSource(), 0, ResultType.FAILED, action);
                reportFault(6);
                return false;
            }
        } else {
            LogUtils.logInfo(TAG, "the hitouch version is not supported");
            SinkContinuityNotificationManger.getInstance().showConnectFailNotification();
            int defaultActionCode = continuityState == 0 ? 1 : 2;
            reportResult(contentSensorData.getSource(), 0, ResultType.VERSION_UNSUPPORT, defaultActionCode);
            return false;
        }
    }

    @Override
    public final long getDelay() {
        // Returns the total byte size of the shared files, computed anew on each call, so it costs
        // one stream open per URI.
        return computeFileSize(fileUris);
    }
}
