/*
 * Runs one NFC-triggered share session. The constructor registers the single ShareCallbackImpl
 * with the uploader, the file transport manager, the notification receiver, the receive view and
 * the media scanner, and starts a ShareHandler on the HandoffThread looper. Each FileInput carries
 * a FileTransportListener, which turns transfer events into ReceiveFileView messages or progress
 * notifications, starts media scans, and calls mTransport.onFinish. Outgoing status leaves through
 * sendNfcShareStatus as a DeviceRecord packet. Document save states are tracked in
 * parseWpsSaveStatus through mIsWaitingSave, which leads to prepareAnimBitmap and handler message
 * 8.
 */
package app.handoff6;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.handoff.dfx.BdReporter;
import app.handoff.service.ServiceCallback;
import app.handoff12.HandoffThread;
import app.handoff15.AnimationUtils2;
import app.handoff15.HandoffManager;
import app.handoff15.MediaScanClient;
import app.handoff15.NotificationUtils;
import app.handoff15.ToastHolder;
import app.handoff2.FileInput;
import app.handoff2.FileTransferCallback;
import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileUploader;
import app.handoff2.TextHelper;

import com.huawei.android.view.WindowManagerEx;
import com.huawei.android.widget.ToastEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.task.TaskRunnable;

import protocol.DeviceRecord;
import protocol.WpsShareFile;

import report.FileTransReportEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public final class OneHopNfcShareManager {
    static final String TAG = "handoff-OneHopNFCShareManager";

    /**
     * Static copy of mIsWaitingWifiP2p, so the flag can be read without an instance.
     * setWaitingWifiP2p and resetWaitingFlags always set and clear both copies together.
     */
    public static boolean sWaitingWifiP2p;
    public ServiceCallback mTransport;
    /**
     * sendNfcShareStatus uses this once: it reads the progress fields and then clears the field.
     * parseWpsSaveStatus reads its saveStatus.
     */
    public WpsShareFile mWpsShareFile;
    /**
     * Set when the pending document reports save state 1. A later save status of -2, -1 or 3
     * clears it and prepares the animation bitmap.
     */
    public boolean mIsWaitingSave;
    public boolean mIsWaitingWifiP2p = false;
    public Context mContext;
    public Bitmap mAnimBitmap;
    /**
     * Each element is a FileInput array. sendNfcShareStatus sums the file sizes of the last array
     * only.
     */
    public ArrayList mFileInputs = new ArrayList(0);
    public ShareHandler mHandler;
    public MediaScanClient mMediaScannerClient;
    public boolean mSharingActive;
    public int mPendingCount = 0;
    public boolean mIsCancelled = false;
    /**
     * Created lazily by ensureStartEntry. Its totalFileSize is filled in for status 1. onStart
     * posts it to BdReporter for service types 10 and 11.
     */
    public FileTransReportEntry mStartEntry;
    /**
     * Stamped by sendNfcShareStatus when status is 2. onSuccess logs the time elapsed since then
     * for service types 8 and 10.
     */
    public long mDownloadStartTime;
    public long mTotalLength;
    public long mTransferredLength;
    /**
     * Bytes already on the peer when an upload continues; 0 for a transfer from the start.
     */
    public long transferredOffset;
    public byte[] mPreviewBytes;
    public int mProgressLimit = 50;
    public int mCounter;
    public ShareCallbackImpl mCallback = new ShareCallbackImpl(this);
    /**
     * Forwarded to ReceiveFileView in the message bundle when a type 10 transfer succeeds.
     */
    public String mPcDocProgress;

    /**
     * buildFileInputs gives each FileInput its own instance. Types 8 and 10 drive the on-screen
     * receive view. Types 9 and 11 switch that view's tracking off.
     */
    public final class FileTransportListener implements FileTransferCallback {
        public final OneHopNfcShareManager shareManager = OneHopNfcShareManager.this;


        /**
         * Per-file completion is ignored. Only the final result callbacks below end the share.
         */
        @Override // app.handoff2.FileTransferCallback
        public final void onSingleSuccess(String msg, int event, int id, long len) {
        }

        @Override // app.handoff2.FileTransferCallback
        public final void onResult(String msg, int reason, int event) {
            LogUtils.logInfo(OneHopNfcShareManager.TAG, "onFailure enter");
            // isFinishing is set true in onStart for types 8 and 10. When it is set, message 4 is
            // scheduled one second later. If progress had moved to the notification
            // (mProgressSaved), that notification is also cancelled.
            if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).isFinishing) {
                ReceiveFileView instance = ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext);
                Log.e("Handoff - ReceiveFileViewNew", "onError");
                instance.mHandler.sendEmptyMessageDelayed(4, 1000);
                if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).mProgressSaved) {
                    NotificationUtils notificationUtils = NotificationUtils.getInstance(OneHopNfcShareManager.this.mContext);
                    LogUtils.logInfo(NotificationUtils.TAG, "clearReceiveFileUpdateProgressNotification...");
                    NotificationManager notificationManager = notificationUtils.mNotificationManager;
                    if (notificationManager != null) {
                        notificationManager.cancel(19088756);
                    }
                }
            }
            // Only reasons -1, -2 and -3 are reported to the peer. sendTransportError sends the
            // reason as text, so -2 arrives as "-2". Other reasons are not reported.
            if (reason == -3 || reason == -2 || reason == -1) {
                OneHopNfcShareManager.this.mCallback.sendTransportError("" + reason);
            } else {
                LogUtils.checkModuleLoggable(OneHopNfcShareManager.TAG);
            }
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 6));
            // Both counters are reset so the next transfer starts from zero.
            OneHopNfcShareManager.this.mTransferredLength = 0;
            OneHopNfcShareManager.this.mTotalLength = 0;
            StringBuilder sb = new StringBuilder("transport fail filePath is ");
            sb.append(msg);
            sb.append(" reason is ");
            sb.append(reason);
            sb.append(" serviceType is ");
            TextHelper.logDebugBuilderInt(sb, event, OneHopNfcShareManager.TAG);
            if (event != 9 && event != 8) {
                LogUtils.logInfo(OneHopNfcShareManager.TAG, " +++ Service Type is not Gallery! +++ ");
            }
            // onFinish is reached for every failure reason, after the view and notification
            // cleanup.
            OneHopNfcShareManager.this.mTransport.onFinish();
        }

        @Override // app.handoff2.FileTransferCallback
        public final void onSuccess(String msg, int serviceType, long len) {
            OneHopNfcShareManager.this.mTransferredLength = 0;
            OneHopNfcShareManager.this.mTotalLength = 0;
            LogUtils.logInfo(OneHopNfcShareManager.TAG, "transport success filePath is " + msg + " serviceType is " + serviceType);
            // When the view is active and progress was moved to the notification, the notification
            // is simply cleared. Otherwise the view gets the path and type and is sent message 3.
            if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).isFinishing) {
                if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).mProgressSaved) {
                    NotificationUtils instance = NotificationUtils.getInstance(OneHopNfcShareManager.this.mContext);
                    LogUtils.logInfo(NotificationUtils.TAG, "clearReceiveFileUpdateProgressNotification...");
                    NotificationManager notificationManager = instance.mNotificationManager;
                    if (notificationManager != null) {
                        notificationManager.cancel(19088756);
                    }
                } else {
                    ReceiveFileView receiveFileView = ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext);
                    receiveFileView.mFilePath = msg;
                    receiveFileView.mFileType = serviceType;
                    Handler handler = receiveFileView.mHandler;
                    if (handler == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "mHandler is null");
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
            // For any service type other than 8, 9, 10 or 11, the method returns here, before the
            // onFinish call at the end.
            if (serviceType != 9 && serviceType != 8 && serviceType != 10 && serviceType != 11) {
                LogUtils.logInfo(OneHopNfcShareManager.TAG, " +++ Service Type is not Gallery or document ! +++ ");
                return;
            }
            // On the first image share (types 8 and 9), message 10 is scheduled on ShareHandler
            // 1.8 seconds later.
            if ((serviceType == 9 || serviceType == 8) && HandoffManager.getInstance().isFirstImageShare(OneHopNfcShareManager.this.mContext)) {
                StringBuilder k = TextHelper.buildStringIntString("serviceType : ", serviceType, ";  isFirstImageShare : ");
                k.append(HandoffManager.getInstance().isFirstImageShare(OneHopNfcShareManager.this.mContext));
                LogUtils.logInfo(OneHopNfcShareManager.TAG, k.toString());
                ShareHandler shareHandler = OneHopNfcShareManager.this.mHandler;
                if (shareHandler != null) {
                    shareHandler.sendEmptyMessageDelayed(10, 1800);
                } else {
                    Log.e(OneHopNfcShareManager.TAG, "onSuccess mHandler is null");
                }
            }
            // Types 8 and 10 start a media scan. Any open scanner connection is disconnected, the
            // static scanPath is set, and message 13 is restarted with reconnectCount 50. If there
            // is no scan handler, the connection is opened directly.
            if (serviceType == 10 || serviceType == 8) {
                LogUtils.logInfo(OneHopNfcShareManager.TAG,
                        " onSuccess downloadDuration :" + (System.currentTimeMillis() - OneHopNfcShareManager.this.mDownloadStartTime));
                MediaScanClient mediaScanClient = OneHopNfcShareManager.this.mMediaScannerClient;
                if (mediaScanClient == null) {
                    LogUtils.logInfo(OneHopNfcShareManager.TAG, " +++ mediaScannerClient is null +++ ");
                } else {
                    MediaScannerConnection scanConnection = mediaScanClient.scanConnection;
                    if (scanConnection != null) {
                        scanConnection.disconnect();
                        LogUtils.logInfo(OneHopNfcShareManager.TAG, " +++ mediaScannerClient .mediaScanConn disconnect +++ ");
                    }
                    MediaScanClient mediaScanClient2 = OneHopNfcShareManager.this.mMediaScannerClient;
                    MediaScanClient.scanPath = msg;
                    LogUtils.logInfo("MediaScannerClient",
                            TextHelper.buildThreeStrings("scanFiles: path is ", msg, "  mediaScanConn.isConnected():")
                                    .append(mediaScanClient2.scanConnection != null && mediaScanClient2.scanConnection.isConnected()).toString());
                    Handler scanHandler = MediaScanClient.scanHandler;
                    if (scanHandler != null) {
                        MediaScanClient.reconnectCount = 50;
                        // Removing the queued message first leaves at most one pending scan
                        // request.
                        scanHandler.removeMessages(13);
                        MediaScanClient.scanHandler.sendEmptyMessage(13);
                    } else {
                        Log.e("MediaScannerClient", "scanFiles: sHandler is null !");
                        if (mediaScanClient2.scanConnection != null) {
                            mediaScanClient2.scanConnection.connect();
                        }
                    }
                }
            }
            // Type 10 (document) shows the notification, passes path and pcDocProgress to the view
            // as message 8, and sets the PC-to-phone flag. Type 8 shows the notification and
            // clears that flag. Types 9 and 11 do neither.
            if (serviceType != 8) {
                if (serviceType == 10) {
                    SinkLogHelper.appendAndLog(TextHelper.startBuilder("onSuccess  getmPcDocProgress():"),
                            OneHopNfcShareManager.this.mPcDocProgress, OneHopNfcShareManager.TAG);
                    NotificationUtils.getInstance(OneHopNfcShareManager.this.mContext).showReceiveFileNotification(msg, 1);
                    ReceiveFileView receiveFileView = ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext);
                    String pcDocProgress = OneHopNfcShareManager.this.mPcDocProgress;
                    if (msg == null) {
                        Log.e("Handoff - ReceiveFileViewNew", "filePath is null ");
                    } else if (receiveFileView.mHandler != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("filePath", msg);
                        bundle.putString("pcDocProgress", pcDocProgress);
                        Message obtain = receiveFileView.mHandler.obtainMessage();
                        obtain.setData(bundle);
                        obtain.what = 8;
                        receiveFileView.mHandler.sendMessage(obtain);
                    }
                    if (!HandoffManager.getInstance().isPcToPhoneTransmission(OneHopNfcShareManager.this.mContext)) {
                        HandoffManager.getInstance().setPcToPhoneTransmission(OneHopNfcShareManager.this.mContext, true);
                    }
                }
            } else {
                NotificationUtils.getInstance(OneHopNfcShareManager.this.mContext).showReceiveFileNotification(msg, 1);
                if (HandoffManager.getInstance().isPcToPhoneTransmission(OneHopNfcShareManager.this.mContext)) {
                    HandoffManager.getInstance().setPcToPhoneTransmission(OneHopNfcShareManager.this.mContext, false);
                }
            }
            OneHopNfcShareManager.this.mTransport.onFinish();
        }

        @Override // app.handoff2.FileTransferCallback
        public final void onProgress(String msg, long fileSize, long offset, int eventId, int serviceId) {
            if (fileSize == 0) {
                Log.e(OneHopNfcShareManager.TAG, "totalLength is zero");
            } else if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).isFinishing) {
                // Multiplying before dividing keeps integer precision. For example, offset 2,500
                // of fileSize 10,000 gives 250,000 / 10,000 = 25. The zero check above guards this
                // division.
                int progress = (int) ((100 * offset) / fileSize);
                // Once progress has moved to the notification, the view is skipped. Otherwise the
                // view's target progress is set and message 10 tells it to redraw.
                if (ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext).mProgressSaved) {
                    NotificationUtils.getInstance(OneHopNfcShareManager.this.mContext).showProgressNotification(progress);
                    return;
                }
                ReceiveFileView instance = ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext);
                Handler handler = instance.mHandler;
                if (handler != null) {
                    instance.mTargetProgress = progress;
                    handler.sendEmptyMessage(10);
                }
            }
        }

        @Override // app.handoff2.FileTransferCallback
        public final void onStart(String msg, int serviceType) {
            if (serviceType == 9 || serviceType == 8 || serviceType == 11 || serviceType == 10) {
                if (msg == null) {
                    Log.e(OneHopNfcShareManager.TAG, "filePath is null");
                    return;
                }
                ReceiveFileView instance = ReceiveFileView.getInstance(OneHopNfcShareManager.this.mContext);
                // Types 8 and 10 mark the view active and record the path and type. They also
                // remove a pending message 4, such as the one onResult schedules, before sending
                // message 1.
                if (serviceType == 8 || serviceType == 10) {
                    instance.isFinishing = true;
                    StringBuilder sb = new StringBuilder("filePath : ");
                    sb.append(msg);
                    Log.i("Handoff - ReceiveFileViewNew", sb.toString());
                    instance.mFilePath = msg;
                    instance.mFileType = serviceType;
                    instance.mHandler.removeMessages(4);
                    instance.mHandler.sendEmptyMessage(1);
                } else {
                    instance.isFinishing = false;
                }
                // Types 10 and 11 report the start entry as BdReporter message 7. If the report
                // handler is missing, it is initialised and this report is not sent.
                if (serviceType == 11 || serviceType == 10) {
                    if (OneHopNfcShareManager.this.mStartEntry != null) {
                        StringBuilder sb2 = TextHelper.startBuilder(" +++ onStart: mStartEntry.toString():");
                        sb2.append(OneHopNfcShareManager.this.mStartEntry.toString());
                        LogUtils.logInfo(OneHopNfcShareManager.TAG, sb2.toString());
                        BdReporter instance2 = BdReporter.getInstance();
                        FileTransReportEntry entry = OneHopNfcShareManager.this.mStartEntry;
                        if (entry == null) {
                            Log.e("Handoff-BDReporter", "reportFileTransStart entry null");
                            return;
                        }
                        Handler reportHandler = BdReporter.reportHandler;
                        if (reportHandler != null) {
                            reportHandler.obtainMessage(7, entry).sendToTarget();
                        } else {
                            Log.e("Handoff-BDReporter", "reportFileTransStart sReportHandler is null");
                            BdReporter.initReportHandler();
                        }
                    } else {
                        Log.e(OneHopNfcShareManager.TAG, " +++ onStart: mStartEntry is null ! +++ ");
                    }
                }
            } else {
                LogUtils.logInfo(OneHopNfcShareManager.TAG, " +++ Service Type is not Gallery or Document ! +++ ");
            }
        }
    }

    /**
     * Runs on the HandoffThread looper. The code-to-action map is built once and cannot change.
     * Codes 7, 8, 10, 13, 14 and 17 go to ShareMessageDispatcher instances. Codes 11, 15, 16 and
     * 18 go to ShareMessageHandler instances bound to the manager.
     */
    public final class ShareHandler extends Handler {
        public final OneHopNfcShareManager manager = OneHopNfcShareManager.this;

        // Maps each message code to the action that handles it.
        public Map<Integer, Consumer<Message>> consumers = Collections.unmodifiableMap(new HashMap<Integer, Consumer<Message>>() {
            {
                put(7, new ShareMessageDispatcher(ShareHandler.this, 0));
                put(8, new ShareMessageDispatcher(ShareHandler.this, 1));
                put(10, new ShareMessageDispatcher(ShareHandler.this, 2));
                put(11, new ShareMessageHandler(OneHopNfcShareManager.this, 0));
                put(13, new ShareMessageDispatcher(ShareHandler.this, 3));
                put(14, new ShareMessageDispatcher(ShareHandler.this, 4));
                put(15, new ShareMessageHandler(OneHopNfcShareManager.this, 1));
                put(16, new ShareMessageHandler(OneHopNfcShareManager.this, 2));
                put(17, new ShareMessageDispatcher(ShareHandler.this, 5));
                put(18, new ShareMessageHandler(OneHopNfcShareManager.this, 3));
            }
        });

        public ShareHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("OneHopNFCShareManagerHandler msg.what:"), msg.what, OneHopNfcShareManager.TAG);
            Consumer<Message> consumer = this.consumers.get(msg.what);
            // Codes with no entry, such as 9 or 12, are logged and dropped.
            if (consumer == null) {
                Log.e(OneHopNfcShareManager.TAG, "Unknown message what for GalleryHandler");
            } else {
                consumer.accept(msg);
            }
        }
    }

    /**
     * Asks FileTransportManager to cancel the upload by posting message 2 on its handler. If that
     * handler does not exist yet, nothing is sent. Download cancel uses message 3 instead (see
     * ShareCallbackImpl.recvServerCancel).
     */
    public static void cancelFileUpload(OneHopNfcShareManager oneHopNfcShareManager) {
        LogUtils.logInfo(TAG, "+++ Handoff CancelFileUpload enter! +++ ");
        FileTransportManager instance = FileTransportManager.getInstance();
        Handler handler = instance.handler;
        if (handler == null) {
            Log.e("HandoffFileTransportNew", "mFileTransportHandler is null");
            return;
        }
        Message obtainMessage = handler.obtainMessage(2);
        instance.handler.sendMessage(obtainMessage);
    }

    public final void sendNfcShareStatus(int status, int picNum, String names, int business) {
        int type;
        String progress;
        // A pending WpsShareFile supplies the progress type and text, and is cleared so it is used
        // only once. Without one, type 1 and progress "1" are sent.
        WpsShareFile wpsShareFile = this.mWpsShareFile;
        if (wpsShareFile != null) {
            type = wpsShareFile.progressType;
            progress = wpsShareFile.progress;
            setWpsShareFile(null);
        } else {
            type = 1;
            progress = "1";
        }
        // Must run before the size sum below, which writes into mStartEntry.
        ensureStartEntry();
        // Status 2 marks the download start, which onSuccess uses for its duration log.
        if (status == 2) {
            this.mDownloadStartTime = System.currentTimeMillis();
        }
        // Status 1 with queued inputs sums the sizes of the newest FileInput array. For example,
        // files of 1,000 and 3,000 bytes give totalFileSize 4,000. Null entries and null paths add
        // nothing.
        if (this.mFileInputs != null && this.mFileInputs.size() != 0 && status == 1) {
            FileInput[] inputs = (FileInput[]) this.mFileInputs.get(this.mFileInputs.size() - 1);
            long length = 0;
            if (inputs != null && inputs.length >= 1) {
                File[] fileArr = new File[inputs.length];
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i] == null) {
                        String k = TextHelper.concatStringIntString("inputs i: ", i, " is error");
                        Log.e(OneHopNfcShareManager.TAG, k);
                    } else {
                        String str = inputs[i].path;
                        if (str == null) {
                            Log.e(OneHopNfcShareManager.TAG, "tempFilePath is null !");
                        } else {
                            fileArr[i] = new File(str);
                            File file = fileArr[i];
                            if (file == null) {
                                Log.e(OneHopNfcShareManager.TAG, TextHelper.concatStringIntString("files i: ", i, " is error"));
                            } else {
                                length = file.length() + length;
                            }
                        }
                    }
                }
            } else {
                Log.e(OneHopNfcShareManager.TAG, "getUploadTotalLength. inputs error");
            }
            this.mStartEntry.totalFileSize = length;
        }
        StringBuilder b = TextHelper.buildFiveParts("sendNFCShareStatus nNFCShareStatus:", status, " picNum:", picNum, " names:");
        b.append(names);
        b.append("  progressType:");
        b.append(type);
        b.append("  progress:");
        b.append(progress);
        b.append("  business:");
        b.append(business);
        LogUtils.logInfo(OneHopNfcShareManager.TAG, b.toString());
        // The status, names, count, business and progress fields go into one DeviceRecord, which
        // mTransport sends as a packet.
        DeviceRecord deviceRecord = new DeviceRecord();
        deviceRecord.kind = status;
        deviceRecord.label = names;
        deviceRecord.left = picNum;
        deviceRecord.top = business;
        deviceRecord.right = type;
        deviceRecord.title = progress;
        deviceRecord.level = 1;
        // bottom is 1 only for status 1 when HandoffManager reports no conflicting transfer
        // scenario. Every other case sends -1.
        if (status == 1 && !HandoffManager.getInstance().isTransferScenariosConflict(this.mContext)) {
            deviceRecord.bottom = 1;
        } else {
            deviceRecord.bottom = -1;
        }
        this.mTransport.onPacket(deviceRecord);
    }

    public final void parseWpsSaveStatus(int saveStatus) {
        TextHelper.logDebugBuilderBoolean(
                TextHelper.buildStringIntString("parseWpsSaveStatus saveState :", saveStatus, "  mIsWaitingSave:"),
                this.mIsWaitingSave, OneHopNfcShareManager.TAG);
        // Save states -2, -1 and 3 skip to the end, where a pending save is completed. States 0
        // and 1 check the document's own saveStatus. State 2 is ignored, and any other value is
        // logged.
        if (saveStatus != -2 && saveStatus != -1) {
            if (saveStatus == 0 || saveStatus == 1) {
                // With no document to inspect, status 2 is sent for one item.
                if (this.mWpsShareFile == null) {
                    LogUtils.logInfo(OneHopNfcShareManager.TAG, "parseNotifyDocResult: mWpsShareFile is null !");
                    sendNfcShareStatus(2, 1, null, 0);
                    return;
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("parseNotifyDocResult: mWpsShareFile.getSaveStatus():"),
                        this.mWpsShareFile.saveStatus, OneHopNfcShareManager.TAG);
                int fileSaveStatus = this.mWpsShareFile.saveStatus;
                // Document status 0 prepares the bitmap at once. Status 1 sets mIsWaitingSave so a
                // later -2, -1 or 3 completes the save. Status 2 queues a "please wait" toast
                // through sendUiToast. Anything else is logged.
                if (fileSaveStatus != 0) {
                    if (fileSaveStatus != 1) {
                        if (fileSaveStatus == 2) {
                            this.mCallback.sendUiToast(this.mContext.getResources().getString(R.string.dialog_message_transferred_wait));
                            return;
                        }
                        Log.e(OneHopNfcShareManager.TAG, "unknown wpssharefile save status");
                        return;
                    }
                    this.mIsWaitingSave = true;
                    LogUtils.logInfo(OneHopNfcShareManager.TAG, "parseNotifyDocResult: set mIsWaitingSave true !");
                    return;
                }
                LogUtils.logInfo(OneHopNfcShareManager.TAG, "parseNotifyDocResult: HANDOFF_FILE_SAVE_NOT_NEEDED");
                prepareAnimBitmap();
                return;
            }
            if (saveStatus == 2) {
                return;
            }
            if (saveStatus != 3) {
                LogUtils.logInfo(OneHopNfcShareManager.TAG, "parseWpsSaveStatus invalid state !");
                return;
            }
        }
        // Only a save that status 1 marked as pending is completed. Repeated end states after that
        // are logged and ignored.
        if (this.mIsWaitingSave) {
            this.mIsWaitingSave = false;
            prepareAnimBitmap();
            return;
        }
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "parseWpsSaveStatus invalid save !");
    }

    /**
     * Called from ShareCallbackImpl.resetTransfer when the share is dropped.
     */
    public final void resetWaitingFlags() {
        this.mIsWaitingWifiP2p = false;
        sWaitingWifiP2p = false;
    }

    public final void setWaitingWifiP2p() {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "MESSAGE_NFC_TRIGGER_CMD set mIsWaitingWifiP2P !");
        ShareHandler handler = this.mHandler;
        if (handler == null) {
            Log.e(OneHopNfcShareManager.TAG, "setmIsWaitingWifiP2P mHandler is null");
            return;
        }
        // Removing the pending message first means repeated calls restart the 20-second window
        // instead of queueing several messages. With no handler, the flags stay unset.
        handler.removeMessages(7);
        this.mIsWaitingWifiP2p = true;
        sWaitingWifiP2p = true;
        this.mHandler.sendEmptyMessageDelayed(7, 20000);
    }

    /**
     * The same mCallback instance is registered with every collaborator, so all their events reach
     * this manager.
     */
    public OneHopNfcShareManager(Context context, ServiceCallback transport) {
        this.mContext = context;
        this.mTransport = transport;
        this.mHandler = new ShareHandler(HandoffThread.ensureLooper());
        HandoffFileUploader.getInstance().shareCallback = this.mCallback;
        FileTransportManager.getInstance().init(this.mContext);
        FileTransportManager.getInstance().nfcShareCallback = this.mCallback;
        NotificationReceiverManager.getInstance().connector = this.mCallback;
        ReceiveFileView.getInstance(this.mContext).mConfigListener = this.mCallback;
        this.mMediaScannerClient = new MediaScanClient(this.mContext);
        this.mMediaScannerClient.listener = this.mCallback;
        // The scanner reports documents to the view's docCallback, while other scanner events go
        // to mCallback.
        this.mMediaScannerClient.callback = ReceiveFileView.getInstance(this.mContext).docCallback;
    }

    /**
     * Only a String in message.obj is shown. Any other object is ignored.
     */
    public static void toastFromMessage(OneHopNfcShareManager oneHopNfcShareManager, Message message) {
        LogUtils.checkModuleLoggable(OneHopNfcShareManager.TAG);
        Object obj = message.obj;
        if (obj != null && obj instanceof String) {
            oneHopNfcShareManager.showToast((String) obj);
        }
    }

    /**
     * For example, index 1 of 3 gives {"currIndex":1,"totalNum":3}. On a JSONException the error
     * is logged and null is returned.
     */
    public final String buildProgressJson(int currIndex, int totalNum) {
        String json = null;
        try {
            JSONObject object = new JSONObject();
            object.put("currIndex", currIndex);
            object.put("totalNum", totalNum);
            json = object.toString();
            LogUtils.checkModuleLoggable(OneHopNfcShareManager.TAG);
        } catch (JSONException e) {
            String error = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("catch JSONException: "));
            Log.e(OneHopNfcShareManager.TAG, error);
        }
        return json;
    }

    /**
     * paths must hold at least count entries, or get throws. Each input gets service type 9, its
     * own listener, and a 1-based position such as 2 of 5.
     */
    public final FileInput[] buildFileInputs(int count, List<String> paths) {
        LogUtils.logInfo(OneHopNfcShareManager.TAG, "start filesUploadInput");
        FileInput[] inputs = new FileInput[count];
        for (int index = 0; index < count; index++) {
            String path = paths.get(index);
            inputs[index] = new FileInput();
            inputs[index].path = path;
            String progressInfo = buildProgressJson(index + 1, count);
            if (progressInfo != null) {
                inputs[index].extraInfo = progressInfo;
            }
            FileTransportListener listener = new FileTransportListener();
            inputs[index].type = 9;
            inputs[index].callback = listener;
        }
        return inputs;
    }

    /**
     * Joins file names without their directories. For example, inputs for /a/x.jpg and /b/y.png
     * give "x.jpg|y.png". An empty array returns null, and null entries add no name.
     */
    public final String getFilesFromInputs(FileInput[] inputs) {
        int i = 0;
        StringBuffer buffer = new StringBuffer(0);
        if (inputs.length < 1) {
            Log.e(OneHopNfcShareManager.TAG, "getFilesFromInputs. inputs error");
            return null;
        }
        File[] files = new File[inputs.length];
        for (; i < inputs.length; i++) {
            if (inputs[i] == null) {
                String error = TextHelper.concatStringIntString("inputs i: ", i, " is error");
                Log.e(OneHopNfcShareManager.TAG, error);
            } else {
                String filePath = inputs[i].path;
                files[i] = new File(filePath);
                // At most the first 20 file names are joined with "|".
                if (inputs.length < 20) {
                    if (i < inputs.length - 1) {
                        buffer.append(files[i].getName());
                        buffer.append("|");
                    } else {
                        buffer.append(files[i].getName());
                    }
                } else {
                    // With 25 inputs, names 0 to 18 are each followed by "|", and name 19 is added
                    // without one. That gives 20 names, with inputs 20 to 24 left out.
                    if (i < 19) {
                        buffer.append(files[i].getName());
                        buffer.append("|");
                    }
                    if (i == 19) {
                        buffer.append(files[i].getName());
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Creates the report entry once and reuses it for the rest of the manager's life.
     */
    public final void ensureStartEntry() {
        if (this.mStartEntry == null) {
            this.mStartEntry = new FileTransReportEntry();
        }
    }

    /**
     * A single Toast in ToastHolder is reused, with only its text replaced. A new message
     * therefore updates the visible toast instead of queueing another one.
     */
    public final void showToast(String msg) {
        if (msg != null && !"".equals(msg)) {
            Context context = this.mContext;
            Log.i("Handoff-ToastUtil", "showToast: " + msg);
            Toast toast = ToastHolder.toast;
            if (toast == null) {
                ToastHolder.toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
            }
            WindowManager.LayoutParams windowParams = ToastEx.getWindowParams(ToastHolder.toast);
            // An extra platform window flag is added to the toast's layout params before it is
            // shown.
            new WindowManagerEx.LayoutParamsEx(windowParams).addHwFlags(128);
            ToastHolder.toast.show();
            return;
        }
        Log.e(OneHopNfcShareManager.TAG, "makeToast : msg is null");
    }

    /**
     * The screen is captured before message 8 is sent, so the handler for 8 finds mAnimBitmap
     * ready. The capture happens even when there is no handler.
     */
    public final void prepareAnimBitmap() {
        this.mAnimBitmap = AnimationUtils2.captureScreen(this.mContext);
        Handler handler = this.mHandler;
        if (handler == null) {
            Log.e(OneHopNfcShareManager.TAG, "readyAnimBitmap mHandler is null");
            return;
        }
        handler.sendEmptyMessage(8);
    }

    /**
     * null is allowed. sendNfcShareStatus passes null to clear the document after reading it.
     */
    public final void setWpsShareFile(WpsShareFile wpsShareFile) {
        this.mWpsShareFile = wpsShareFile;
        if (wpsShareFile != null) {
            LogUtils.logInfo(OneHopNfcShareManager.TAG,
                    TextHelper.startBuilder("OneHopNFCShareManager setmWpsShareFile:").append(wpsShareFile.toString()).toString());
        }
    }
}
