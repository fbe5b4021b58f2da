/*
 * Turns diagnostic records from many connection, transfer, recording, drag-and-drop and window
 * features into JSON payloads and sends them to HiViewEx from one background thread. Each public
 * report method posts a Message to the shared static ReportHandler, with the event code as its
 * what and the record as its obj, and creates that handler when it is missing. ReportHandler runs
 * on the single ReporterThread looper, so payloads are built and sent one message at a time, away
 * from the caller's thread. handleMessage builds some payloads itself and passes other codes to
 * buildEventJson or buildOtherEventJson. A null payload stops the report; otherwise the code is
 * mapped to a numeric event id and sent together with the static context.
 */
package app.handoff.dfx;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.app.HiViewEx;
import com.huawei.pcassistant.collaboration.util.bdreport.DistributedUnlockEntry;
import com.huawei.pcassistant.collaboration.util.bdreport.PhonePcPanelReportEntry;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.projection.device.OneHopDeviceStatus;

import app.math.Bounds;
import app.math.Pair2;

import app.handoff15.FileTypes;

import app.metrics.DragDropReportEntry;
import app.metrics.DragDropStatisticReportEntry;

import model.CallEntry;
import model.ConfigEntry;
import model.DeviceSwitchEntry;
import model.DistributedFileSystemEntry;
import model.DragAndDropReportEntry;
import model.DragDataReportEntry;
import model.MultiScreenAppEntry;

import app.onehop2.OnehopApiRecord;

import event.EventMessage;
import report.ProjectionSearchInfo;

import report.CodeEntry;
import report.FileTransReportEntry;
import report.HandoffPairWifiEntry;
import report.PairResultEntry;
import report.ReportData;
import report.VideoRecordReportEntry;
import report.VideoRecordStartTypeEntry;
import report.VideoRecordingShakedCountEntry;

import app.handoff2.TextHelper;

import util2.DocumentTypes;
import util.LogUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report methods are instance methods, but every piece of state they touch is static, so all
 * callers share one handler and one reporter thread whichever BdReporter object they use.
 */
public final class BdReporter {
    /**
     * Read only in handleMessage, where it is passed to HiViewEx.byContent with each payload. No
     * method in this class assigns it, so whatever value it holds when a message is handled is
     * what gets sent.
     */
    public static Context context;

    /**
     * Null until initReportHandler first runs. Every report method posts through it, so one
     * handler, and therefore one thread, serialises all reports.
     */
    public static ReportHandler reportHandler;

    /**
     * Set lazily by getInstance. It is public, so code outside this class can read or replace it.
     */
    public static BdReporter instance;

    /**
     * Each call builds a new ReportHandler on the looper that ReporterThread.obtainLooper returns.
     * Repeated calls give new handlers bound to the same single thread, so messages already posted
     * to an older handler still run, and they run on that same thread.
     */
    public static void initReportHandler() {
        reportHandler = new ReportHandler(ReporterThread.obtainLooper());
    }

    /**
     * Synchronized, so two threads racing on the first call cannot each create their own object.
     */
    public static synchronized BdReporter getInstance() {
        if (instance == null) {
            instance = new BdReporter();
            // This is logged at error level only on the call that creates the object, not on later
            // calls.
            Log.e("Handoff-BDReporter", "getInstance, sInstance is null !");
        }
        return instance;
    }

    /**
     * Posts code 10. When the handler is missing, this method creates it and then posts anyway, so
     * the event is not lost. Most other methods here drop that event. There is no null check: a
     * null entry reaches case 10, which returns null for anything that is not a CallEntry, so
     * nothing is sent.
     */
    public final void reportCallEvent(CallEntry entry) {
        if (reportHandler == null) {
            Log.e("Handoff-BDReporter", "CallEntry sReportHandler is null");
            initReportHandler();
        }
        // Reached with a non-null handler on both paths, because initReportHandler has assigned it
        // just above when it was null.
        reportHandler.obtainMessage(10, entry).sendToTarget();
    }

    /**
     * Posts code 52. handleMessage builds this payload itself and sends it under a fixed event id
     * rather than the code-plus-offset id.
     */
    public final void reportConnectionDefault(ConnectionDfxEntry entry) {
        if (entry == null) {
            Log.e("Handoff-BDReporter", "reportConnectionDefaultEvent...entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(52, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportConnectionDefaultEvent...sReportHandler is null");
            // The event that found no handler is dropped. Only later calls are posted, through the
            // handler created here.
            initReportHandler();
        }
    }

    /**
     * Posts code 60, which buildOtherEventJson handles. There is no null check, so a null record
     * fails the instanceof test there and an empty JSON object is reported instead of nothing.
     */
    public final void reportContinuityApi(OnehopApiRecord entry) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(60, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportContinuityApiEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 81. In the builder, unlockResult and screenLockType are dereferenced through
     * getValue(). A null one would throw NullPointerException, which the JSONException handler
     * there does not catch.
     */
    public final void reportDistributedUnlock(DistributedUnlockEntry entry) {
        if (entry == null) {
            Log.e("Handoff-BDReporter", "reportDistributedUnlockResult entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(81, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportDistributedUnlockResult sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * The caller chooses the code, and handleMessage picks the payload layout from that code
     * alone. The data type must therefore match the code. For example, 45, 46 and 63 read a
     * DragDataReportEntry, 48 and 68 a DragAndDropReportEntry, 75 a DragDropReportEntry and 76 a
     * DragDropStatisticReportEntry. A mismatched type yields an empty payload that is still sent.
     */
    public final <T> void reportDragDrop(int code, T data) {
        if (data == null) {
            Log.e("Handoff-BDReporter", "reportDragDropEvent entry is null");
            return;
        }
        if (reportHandler != null) {
            // The generic T is erased, so message.obj is just Object. The only type check happens
            // later, in the builder's instanceof tests.
            reportHandler.obtainMessage(code, data).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportDragDropEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * This posts code 4, which counts the images, videos and documents of the transfer.
     */
    public final void reportFileTransResult(FileTransReportEntry entry) {
        // A null entry is rejected here, before posting. When the handler is missing, the entry is
        // dropped and only the handler is created.
        if (entry == null) {
            Log.e("Handoff-BDReporter", "reportFileTransResult entry is null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(4, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportFileTransResult sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * This posts code 5 with the recording's start, delay and total times.
     */
    public final void reportVideoRecordResult(VideoRecordReportEntry entry) {
        if (entry == null) {
            Log.e("Handoff-BDReporter", "reportVideoRecordResult entry is null");
            return;
        }
        if (reportHandler != null) {
            // The builder for code 5 formats startTime and endTime as "yyyy-MM-dd HH:mm:ss"
            // strings in the default locale and time zone. The two durations are copied as raw
            // numbers.
            reportHandler.obtainMessage(5, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportVideoRecordResult sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * This posts code 44, the sound touch cast result.
     */
    public final void reportSoundTouchCastEvent(Bounds event) {
        // In the builder for code 44, only the int field first of the Bounds is reported, under
        // "result". A null event is rejected here, so that builder's wrong-type branch is reached
        // only through other callers of code 44.
        if (event == null) {
            Log.e("Handoff-BDReporter", "reportSoundTouchCastEvent event is null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(44, event).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportSoundTouchCastEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 50. buildEventJson turns it into the largest payload in this class, built in two
     * stages from the same ConnectionDfxEntry.
     */
    public final void reportMultiScreenCollaboration(ConnectionDfxEntry connectionDfxEntry) {
        if (connectionDfxEntry == null) {
            Log.e("Handoff-BDReporter", "reportMultiScreenCollaborationEvent entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(50, connectionDfxEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportMultiScreenCollaborationEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Code 6 reuses the config entry's mPriority, mKey and mCategory fields as failure_code, host
     * and scenario. There is no null check, and a null entry makes case 6 return null, so nothing
     * is sent.
     */
    public final void reportNbClipboardFailure(ConfigEntry entry) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(6, entry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportNbclipBoardFailureResult sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts a message with no obj. Only codes whose builder ignores obj produce data: for example,
     * 20 yields an empty object that is still reported. Codes that read obj see null and fall into
     * their wrong-type branch. That branch is an empty payload for most of them, and no report at
     * all for 43 and 44.
     */
    public final void reportOneHop(int code) {
        // Logged at error level on every call, not only on failure. The same text is used by
        // reportOneHopWithData.
        Log.e("Handoff-BDReporter", "reportOneHopData enter");
        if (reportHandler != null) {
            reportHandler.obtainMessage(code).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportOneHopData sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Meant for codes 22, 27 to 30, 64 and 65, which read one field of ProjectionSearchInfo. For
     * example, code 28 reports firstDeviceScheduleTime under "time", and code 22 always reports
     * "pkg" as "default".
     */
    public final void reportOneHopWithData(int code, ProjectionSearchInfo projectionSearchInfo) {
        Log.e("Handoff-BDReporter", "reportOneHopData enter");
        if (reportHandler != null) {
            reportHandler.obtainMessage(code, projectionSearchInfo).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportOneHopData sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 1, whose payload handleMessage builds itself, with the pair timestamps formatted
     * to milliseconds.
     */
    public final void reportPair(ConnectionDfxEntry connectionDfxEntry) {
        if (connectionDfxEntry == null) {
            Log.e("Handoff-BDReporter", "reportPairEvent...entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(1, connectionDfxEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportPairEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * eventMessage.type is read before the handler check, so a null argument throws
     * NullPointerException here rather than being logged. The type doubles as the event code. For
     * code 33, the builder reports the message's own time field.
     */
    public final void reportProjectionUi(EventMessage eventMessage) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(eventMessage.type, eventMessage).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportProjectionUiEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * The caller's code picks the sub-window layout: 77 reports open data, 78 close data, 79
     * rotation data and 80 fault data. A null entry gives an empty payload that is still reported.
     */
    public final void reportSubWindow(int code, SubWindowEntry subWindowEntry) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(code, subWindowEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportSubWindowEvent: sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 2. handleMessage computes the paired time from the record's start and end times
     * and clamps it at zero.
     */
    public final void reportUnpair(ConnectRecord connectRecord) {
        if (connectRecord == null) {
            Log.e("Handoff-BDReporter", "reportUnpairEvent...entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(2, connectRecord).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportUnpairEvent sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 8. Only the entry's startType is reported.
     */
    public final void reportVideoRecordStartType(VideoRecordStartTypeEntry videoRecordStartTypeEntry) {
        if (videoRecordStartTypeEntry == null) {
            Log.e("Handoff-BDReporter", "reportVideoRecordStartType entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(8, videoRecordStartTypeEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportVideoRecordStartType sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 9. Only the entry's shakedCount is reported.
     */
    public final void reportVideoRecordingShakedCount(VideoRecordingShakedCountEntry videoRecordingShakedCountEntry) {
        if (videoRecordingShakedCountEntry == null) {
            Log.e("Handoff-BDReporter", "reportVideoRecordingShakedCount entry null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(9, videoRecordingShakedCountEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportVideoRecordingShakedCount sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts code 12. Like reportCallEvent, it creates a missing handler and still posts, so this
     * event is not dropped.
     */
    public final void reportCallResult(HandoffPairWifiEntry handoffPairWifiEntry) {
        if (handoffPairWifiEntry == null) {
            Log.e("Handoff-BDReporter", "CallEntry entry null");
            return;
        }
        if (reportHandler == null) {
            Log.e("Handoff-BDReporter", "CallEntry sReportHandler is null");
            initReportHandler();
        }
        reportHandler.obtainMessage(12, handoffPairWifiEntry).sendToTarget();
    }

    /**
     * The one background thread that every ReportHandler is bound to. It is created and started on
     * first use by obtainLooper.
     */
    public static final class ReporterThread extends HandlerThread {
        /**
         * Written only inside the class-level lock in obtainLooper. It stays set for the life of
         * the process, so the thread is started at most once through that method.
         */
        public static ReporterThread instance;

        public ReporterThread() {
            super("ReporterThread");
        }

        /**
         * Creates and starts the thread on the first call, then returns its looper on every call.
         * The lock covers only creation and the read of the field.
         */
        public static Looper obtainLooper() {
            HandlerThread reporterThread;
            synchronized (ReporterThread.class) {
                if (instance == null) {
                    instance = new ReporterThread();
                    // start() must come before getLooper(). Without it, the thread never prepares
                    // a looper, and getLooper on a thread that is not alive returns null.
                    instance.start();
                }
                reporterThread = instance;
            }
            // HandlerThread.getLooper blocks until the new thread has prepared its looper. It is
            // called outside the lock, so other callers are not held up while they wait.
            return reporterThread.getLooper();
        }
    }

    /**
     * Runs on ReporterThread. Messages are handled one at a time in posting order, so the builders
     * need no locking of their own.
     */
    public static final class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        /**
         * Builds payloads for codes 4 to 11, 49, 50, 55, 61 and 62. It returns an empty object for
         * most wrong-typed records, null for 6, 10 and 11, and null on most JSON errors. Any other
         * code returns null.
         */
        public final JSONObject buildEventJson(Message message) {
            switch (message.what) {
                // File transfer result: copies the entry's totals and counts the paths by kind.
                case 4: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof FileTransReportEntry)) {
                        return json;
                    }
                    FileTransReportEntry fileTransReportEntry = (FileTransReportEntry) message.obj;
                    int resultCode = fileTransReportEntry.resultCode;
                    String businessType = fileTransReportEntry.businessType;
                    long fileSize = fileTransReportEntry.totalFileSize;
                    // A null path array is treated as empty, which reports zero for all three
                    // counts and an empty documentType.
                    String[] files = fileTransReportEntry.filePaths == null ? new String[0] : Arrays.copyOf(fileTransReportEntry.filePaths, fileTransReportEntry.filePaths.length);
                    String documentType = "";
                    int videoFileNum = 0;
                    int picFileNum = 0;
                    int docFileNum = 0;
                    // The kinds are tested in order and each path is counted once. For example,
                    // with four paths where the first two pass FileTypes.isImage, the third passes
                    // isVideo and the fourth passes isDocument, the counts are picFileNum 2,
                    // videoFileNum 1 and docFileNum 1. A path that passes isImage is never tested
                    // as a document.
                    for (String file : files) {
                        if (FileTypes.isImage(file)) {
                            picFileNum++;
                        } else if (FileTypes.isVideo(file)) {
                            videoFileNum++;
                        } else if (DocumentTypes.isDocument(file)) {
                            docFileNum++;
                            // Overwritten on each document, so the type of the last document path
                            // wins. It stays "" when no path is a document.
                            documentType = DocumentTypes.getDocumentType(file);
                        }
                    }
                    int transType = fileTransReportEntry.transType;
                    long transTime = fileTransReportEntry.totalTransDuration;
                    try {
                        json.put("transType", transType);
                        json.put("resultCode", resultCode);
                        json.put("businessType", businessType);
                        json.put("documentType", documentType);
                        json.put("videoFileNum", videoFileNum);
                        json.put("picFileNum", picFileNum);
                        json.put("docFileNum", docFileNum);
                        json.put("fileSize", fileSize);
                        json.put("fileTransTime", transTime);
                        // In org.json, putting a null value removes the key, so this payload never
                        // carries deviceType. The same happens to businessType whenever the
                        // entry's businessType is null.
                        json.put("deviceType", null);
                        // Reported as a fixed 0 for every file transfer.
                        json.put("startType", 0);
                        return json;
                    } catch (JSONException e) {
                        // Returning null here means handleMessage logs and sends nothing for this
                        // event.
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_FILE_TRANS_RESULT json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Video recording result: two durations, plus wall-clock start and end times.
                case 5: {
                    JSONObject json = new JSONObject();
                    // Two separate formatter objects are built per message, one for each of start
                    // and end. They use the default locale and the default time zone, so the same
                    // instant is rendered differently on devices set to different zones.
                    Format startFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Format endFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    if (!(message.obj instanceof VideoRecordReportEntry)) {
                        return json;
                    }
                    VideoRecordReportEntry videoRecordReportEntry = (VideoRecordReportEntry) message.obj;
                    long totalDuration = videoRecordReportEntry.totalDuration;
                    long delayDuration = videoRecordReportEntry.delayDuration;
                    startFormat.format(Long.valueOf(videoRecordReportEntry.startTime));
                    endFormat.format(Long.valueOf(videoRecordReportEntry.endTime));
                    String realStartTime = startFormat.format(Long.valueOf(videoRecordReportEntry.startTime));
                    String realEndTime = endFormat.format(Long.valueOf(videoRecordReportEntry.endTime));
                    // Logs the formatted times before the JSON is filled. This log line appears
                    // even if building the JSON then fails.
                    LogUtils.logInfo("Handoff-BDReporter", "realStartTime : " + realStartTime + " , realEndTime : " + realEndTime);
                    int resultCode = videoRecordReportEntry.resultCode;
                    try {
                        json.put("resultCode", resultCode);
                        json.put("totilDuration", totalDuration);
                        json.put("delayDuration", delayDuration);
                        json.put("realStartTime", realStartTime);
                        json.put("realEndTime", realEndTime);
                        // Reported as a fixed -1 for every recording.
                        json.put("videoSize", -1L);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", TextHelper.startBuilder("create ENENT_VIDEO_RECORD_RESULT json obj fail: ").append(e.getMessage()).toString());
                        return null;
                    }
                }
                // Clipboard failure. Unlike most cases, a wrong-typed obj and a JSON error both
                // return null here, so nothing is reported in either case.
                case 6: {
                    if (message.obj instanceof ConfigEntry) {
                        ConfigEntry configEntry = (ConfigEntry) message.obj;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("failure_code", configEntry.mPriority);
                            json.put("host", configEntry.mKey);
                            json.put("scenario", configEntry.mCategory);
                            return json;
                        } catch (JSONException e) {
                            Log.w("NBClipBoardReporter", "crate json failed");
                        }
                    }
                    return null;
                }
                // Another file transfer layout, with no result code or duration. It reuses the
                // same path scan as code 4 but does no counting.
                case 7: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof FileTransReportEntry)) {
                        return json;
                    }
                    FileTransReportEntry fileTransReportEntry = (FileTransReportEntry) message.obj;
                    String[] files = fileTransReportEntry.filePaths == null ? new String[0] : Arrays.copyOf(fileTransReportEntry.filePaths, fileTransReportEntry.filePaths.length);
                    String documentType = "";
                    for (String file : files) {
                        if (DocumentTypes.isDocument(file)) {
                            // As in code 4, the last document path decides documentType, and it
                            // stays "" when no path is a document.
                            documentType = DocumentTypes.getDocumentType(file);
                        }
                    }
                    int transType = fileTransReportEntry.transType;
                    String businessType = fileTransReportEntry.businessType;
                    long fileSize = fileTransReportEntry.totalFileSize;
                    try {
                        json.put("transType", transType);
                        json.put("businessType", businessType);
                        json.put("documentType", documentType);
                        // Fixed at 1, whatever the number of paths or documents.
                        json.put("docFileNum", 1);
                        json.put("fileSize", fileSize);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_FILE_TRANS_RESULT json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Recording start type. A wrong-typed obj yields an empty object that is still
                // reported.
                case 8: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof VideoRecordStartTypeEntry)) {
                        return json;
                    }
                    int startType = ((VideoRecordStartTypeEntry) message.obj).startType;
                    try {
                        json.put("startType", startType);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_VIDEO_RECORD_START_TYPE json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Recording shake count. The layout and the wrong-type handling match code 8.
                case 9: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof VideoRecordingShakedCountEntry)) {
                        return json;
                    }
                    int shakedCount = ((VideoRecordingShakedCountEntry) message.obj).shakedCount;
                    try {
                        json.put("shakedCount", shakedCount);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_VIDEO_RECORDING_SHAKED_COUNT json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Call holding counts. A wrong-typed obj returns null, so nothing is reported.
                case 10: {
                    if (!(message.obj instanceof CallEntry)) {
                        return null;
                    }
                    CallEntry callEntry = (CallEntry) message.obj;
                    int holdingOn = callEntry.mHoldingOn;
                    int holdingOff = callEntry.mHoldingOff;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("holdingOn", holdingOn);
                        json.put("holdingOff", holdingOff);
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create EVENT_CALL_RESULT json obj fail");
                    }
                    // The object is returned even when filling it failed part way.
                    return json;
                }
                // File open failure data. A wrong-typed obj returns null.
                case 11: {
                    if (!(message.obj instanceof DistributedFileSystemEntry)) {
                        return null;
                    }
                    DistributedFileSystemEntry distributedFileSystemEntry = (DistributedFileSystemEntry) message.obj;
                    String urlType = distributedFileSystemEntry.mUrlType;
                    String fileType = distributedFileSystemEntry.mFileType;
                    int failedReason = distributedFileSystemEntry.mOpenFileFailedType;
                    // Declared outside the try so the catch can return it. If a put fails, the
                    // partly filled object is still reported.
                    JSONObject json = null;
                    try {
                        json = new JSONObject();
                        json.put("urlType", urlType);
                        json.put("fileType", fileType);
                        json.put("openFileFailedType", failedReason);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create EVENT_DFS_RESULT json obj fail");
                        return json;
                    }
                }
                // Device switch state. Each call logs at info level on entry, before the type
                // check.
                case 49: {
                    LogUtils.logInfo("Handoff-BDReporter", "getDeviceSwitchJObj");
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DeviceSwitchEntry)) {
                        return json;
                    }
                    DeviceSwitchEntry deviceSwitchEntry = (DeviceSwitchEntry) message.obj;
                    int deviceType = deviceSwitchEntry.mDeviceType;
                    boolean enableInSource = deviceSwitchEntry.mIsEnabledInSource;
                    int connectMode = deviceSwitchEntry.mConnectMode;
                    try {
                        json.put("deviceType", deviceType);
                        json.put("isEnabledInSource", enableInSource);
                        json.put("connectMode", connectMode);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", TextHelper.startBuilder("create EVENT_PAIR json obj fail: ").append(e.getMessage()).toString());
                        return null;
                    }
                }
                // Multi-screen collaboration report. It is filled in two stages: if the first
                // stage fails, it returns null before the second begins.
                case 50: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof ConnectionDfxEntry)) {
                        return json;
                    }
                    ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                    json = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry collaborationEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            // First stage: connection, pairing, P2P, MSDP and projection phase
                            // results. Each duration comes from the entry's getter or from
                            // getDuration on a begin and end pair.
                            json.put("connectedType", collaborationEntry.connectedType);
                            json.put("businessType", collaborationEntry.businessType);
                            json.put("remoteDeviceType", collaborationEntry.remoteDeviceType);
                            json.put("E2ETime", collaborationEntry.getE2eTime());
                            json.put("E2EResult", collaborationEntry.E2EResult);
                            json.put("E2EFailType", collaborationEntry.E2EFailType);
                            json.put("E2EFailReason", collaborationEntry.E2EFailReason);
                            json.put("requestPairTime", collaborationEntry.getRequestPairTime());
                            json.put("brConnTime", collaborationEntry.getBrConnTime());
                            json.put("pcConfirmTime", collaborationEntry.getDuration(collaborationEntry.pcConfirmBegin, collaborationEntry.pcConfirmEnd));
                            json.put("authType", collaborationEntry.authType);
                            json.put("authTime", collaborationEntry.getAuthTime());
                            json.put("pairConnResult", collaborationEntry.pairConnResult);
                            json.put("pairConnFailReason", collaborationEntry.pairConnFailReason);
                            json.put("p2pConnTime", collaborationEntry.getP2pConnTime());
                            json.put("p2pConnResult", collaborationEntry.p2pConnResult);
                            json.put("p2pConnFailReason", collaborationEntry.p2pConnFailReason);
                            json.put("msdpTime", collaborationEntry.getMsdpTime());
                            json.put("msdpResult", collaborationEntry.msdpResult);
                            json.put("msdpFailReason", collaborationEntry.msdpFailReason);
                            json.put("hiSightTime", collaborationEntry.getHiSightTime());
                            json.put("hiSightResult", collaborationEntry.hiSightResult);
                            json.put("brReconnectCostTime", collaborationEntry.brReconnectCostTime);
                            json.put("nearbyServiceCostTime", collaborationEntry.nearbyServiceCostTime);
                            json.put("connectMode", collaborationEntry.connectMode);
                            json.put("nearbyTime", collaborationEntry.getDuration(collaborationEntry.nearbyBegin, collaborationEntry.nearbyEnd));
                            json.put("deviceOnlineTime", collaborationEntry.getDuration(collaborationEntry.deviceOnlineBegin, collaborationEntry.deviceOnlineEnd));
                            json.put("pcBackConnectTime", collaborationEntry.getDuration(collaborationEntry.pcBackConnectBegin, collaborationEntry.pcBackConnectEnd));
                            json.put("pcCreatSoftApTime", collaborationEntry.getDuration(collaborationEntry.pcCreateSoftApBegin, collaborationEntry.pcCreateSoftApEnd));
                            json.put("isDeviceOnline", collaborationEntry.isDeviceOnline);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create collaboration json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            json = null;
                        }
                    }
                    // Set to null only by the first stage's catch, which stops the second stage
                    // from writing into a null object.
                    if (json == null) {
                        return null;
                    }
                    try {
                        // Second stage: account, authentication, channel and peer details, then a
                        // derived remainder time and the startup intervals.
                        json.put("accountType", connectionDfxEntry.accountType);
                        json.put("dmAuthDeviceTime", connectionDfxEntry.getDuration(connectionDfxEntry.dmAuthDeviceBegin, connectionDfxEntry.dmAuthDeviceEnd));
                        json.put("pinCodeInputTime", connectionDfxEntry.getDuration(connectionDfxEntry.pinCodeInputBegin, connectionDfxEntry.pinCodeInputEnd));
                        json.put("dmCheckAuthTime", connectionDfxEntry.getDuration(connectionDfxEntry.dmCheckAuthBegin, connectionDfxEntry.dmCheckAuthEnd));
                        json.put("authResult", connectionDfxEntry.authResult);
                        json.put("cmdChannelConnTime", connectionDfxEntry.getDuration(connectionDfxEntry.cmdChannelConnBegin, connectionDfxEntry.cmdChannelConnEnd));
                        json.put("cmdChannelConnResult", connectionDfxEntry.cmdChannelConnResult);
                        json.put("peerApkVersion", connectionDfxEntry.peerApkVersion);
                        json.put("peerModelName", connectionDfxEntry.peerModelName);
                        json.put("peerSystemVersion", connectionDfxEntry.peerSystemVersion);
                        json.put("linkChannelType", connectionDfxEntry.linkChannelType);
                        json.put("nfcType", connectionDfxEntry.nfcType);
                        // The end-to-end time minus the nearby, nearby-service, P2P, MSDP and
                        // projection parts. For example, 5000 − 800 − 200 − 1000 − 700 − 900 =
                        // 1400. Nothing clamps it, so parts summing above the end-to-end time give
                        // a negative value.
                        json.put("garnetorCollaborationCostTime", connectionDfxEntry.getE2eTime()
                                - connectionDfxEntry.getDuration(connectionDfxEntry.nearbyBegin, connectionDfxEntry.nearbyEnd)
                                - connectionDfxEntry.nearbyServiceCostTime - connectionDfxEntry.getP2pConnTime()
                                - connectionDfxEntry.getMsdpTime() - connectionDfxEntry.getHiSightTime());
                        json.put("viewLoadIntervalTime", connectionDfxEntry.viewLoadIntervalTime);
                        json.put("businessInteractIntervalTime", connectionDfxEntry.businessInteractIntervalTime);
                        json.put("dmsdpStartInAdvanceIntervalTime", connectionDfxEntry.dmsdpStartInAdvanceIntervalTime);
                        json.put("mainServiceStartIntervalTime", connectionDfxEntry.mainServiceStartIntervalTime);
                        json.put("startAaIntervalTime", connectionDfxEntry.startAaIntervalTime);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create multi-screen collaboration json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Connection counts. handleMessage sends this code under a fixed event id, so the
                // car-device offset does not apply to it.
                case 55: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof ConnectionInfo)) {
                        return json;
                    }
                    ConnectionInfo connectionInfo = (ConnectionInfo) message.obj;
                    try {
                        json.put("connectedType", connectionInfo.connType);
                        json.put("connectMode", connectionInfo.mode);
                        json.put("businessType", connectionInfo.businessType);
                        json.put("allCount", connectionInfo.count);
                        json.put("cancelCount", connectionInfo.cancelCount);
                        json.put("successCount", connectionInfo.successCount);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create HandoffConnectionInfoDfx json obj fail");
                        return null;
                    }
                }
                // Window count and package name, under current_window_num and app_pkg_name.
                case 61: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof MultiScreenAppEntry)) {
                        return json;
                    }
                    MultiScreenAppEntry multiScreenAppEntry = (MultiScreenAppEntry) message.obj;
                    try {
                        json.put("current_window_num", multiScreenAppEntry.mWindowNum);
                        json.put("app_pkg_name", multiScreenAppEntry.mPackageName);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create MultiScreenAppEntry json obj fail");
                        return null;
                    }
                }
                // The same entry type as code 61, but the same two fields are reported under the
                // keys max_window_count and app.
                case 62: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof MultiScreenAppEntry)) {
                        return json;
                    }
                    MultiScreenAppEntry multiScreenAppEntry = (MultiScreenAppEntry) message.obj;
                    try {
                        json.put("max_window_count", multiScreenAppEntry.mWindowNum);
                        json.put("app", multiScreenAppEntry.mPackageName);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create MultiScreenAppEntry json obj fail");
                        return null;
                    }
                }
                // Codes handleMessage never routes here reach this branch, and it returns null.
                default:
                    return null;
            }
        }

        /**
         * Builds payloads for every code handleMessage does not handle itself and does not pass to
         * buildEventJson. Any unlisted code returns null, so it is not reported.
         */
        public final JSONObject buildOtherEventJson(Message message) {
            switch (message.what) {
                // These codes carry no fields. Any obj, including none, gives an empty object,
                // which is still reported.
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 66:
                    return new JSONObject();
                // Projection search codes. Each writes one key, taken from ProjectionSearchInfo or
                // a constant. A wrong-typed or missing obj gives an empty object.
                case 22:
                case 27:
                case 28:
                case 29:
                case 30:
                case 64:
                case 65: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof ProjectionSearchInfo)) {
                        return json;
                    }
                    ProjectionSearchInfo projectionSearchInfo = (ProjectionSearchInfo) message.obj;
                    try {
                        // Five of these codes share the key "time", so receivers tell them apart
                        // only by event id. For example, code 64 reports blePairTime and code 30
                        // reports authToConnectTime.
                        if (message.what == 22) {
                            json.put("pkg", "default");
                        } else if (message.what == 27) {
                            json.put("cnt", projectionSearchInfo.relationCount);
                        } else if (message.what == 28) {
                            json.put("time", projectionSearchInfo.firstDeviceScheduleTime);
                        } else if (message.what == 29) {
                            json.put("time", projectionSearchInfo.targetDeviceScheduleTime);
                        } else if (message.what == 64) {
                            json.put("time", projectionSearchInfo.blePairTime);
                        } else if (message.what == 30) {
                            json.put("time", projectionSearchInfo.authToConnectTime);
                        } else if (message.what == 65) {
                            json.put("time", projectionSearchInfo.connectToProjectionTime);
                        } else {
                            String unknownInfo = "unknown msg.what : " + message.what;
                            Log.e("Handoff-BDReporter", unknownInfo);
                            return null;
                        }
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // More field-free codes. The payload is always an empty object.
                case 31:
                case 32:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                    return new JSONObject();
                // Reports EventMessage.time, the payload reportProjectionUi sends when it is
                // called with this type.
                case 33: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof EventMessage)) {
                        return json;
                    }
                    long time = ((EventMessage) message.obj).time;
                    try {
                        json.put("time", time);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create EVENT_PROJECTION_SEARCHING_CANCEL_BEFORE_FOUND_DEVICES json obj fail");
                        return null;
                    }
                }
                // Reports the int field first of a Pair2. A wrong-typed obj is logged and returns
                // null, so nothing is sent.
                case 43: {
                    if (message.obj instanceof Pair2) {
                        JSONObject json = new JSONObject();
                        int screenState = ((Pair2) message.obj).first;
                        try {
                            json.put("screenState", screenState);
                            return json;
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_SOUND_TOUCH_COUNT json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            // Unlike most cases, a JSON error here returns the object, which may
                            // still be empty, rather than null, so the event is still sent.
                            return json;
                        }
                    }
                    Log.e("Handoff-BDReporter", "Type of delivery msg.obj is error,Reason:transfer error");
                    return null;
                }
                // The same layout and failure handling as code 43, but it reads Bounds and uses
                // the key "result".
                case 44: {
                    if (message.obj instanceof Bounds) {
                        JSONObject json = new JSONObject();
                        int result = ((Bounds) message.obj).first;
                        try {
                            json.put("result", result);
                            return json;
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_SOUND_TOUCH_COUNT json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            return json;
                        }
                    }
                    Log.e("Handoff-BDReporter", "Type of delivery msg.obj is error,Reason:transfer error");
                    return null;
                }
                // Two codes share one layout from DragDataReportEntry, including the error message
                // and the success counts.
                case 45:
                case 46: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragDataReportEntry)) {
                        return json;
                    }
                    DragDataReportEntry dragDataReportEntry = (DragDataReportEntry) message.obj;
                    try {
                        json.put("fileTypes", dragDataReportEntry.mFileTypes);
                        json.put("fileCounts", dragDataReportEntry.mDragFileCount);
                        json.put("fileTotalSize", dragDataReportEntry.mDragFileTotalSize);
                        json.put("resultCode", dragDataReportEntry.mResultCode);
                        json.put("errorMsg", dragDataReportEntry.mErrorMsg);
                        json.put("dragDuration", dragDataReportEntry.mDragDuration);
                        json.put("dragFileSuccessCount", dragDataReportEntry.mDragFileSuccessCount);
                        json.put("dragFileSuccessTotalSize", dragDataReportEntry.mDragFileSuccessTotalSize);
                        json.put("connectMode", dragDataReportEntry.mConnectMode);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_DRAG_AND_DROP_RETRY json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Drag file summary: suffix, count, total size and average rate.
                case 48: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragAndDropReportEntry)) {
                        return json;
                    }
                    DragAndDropReportEntry dragAndDropReportEntry = (DragAndDropReportEntry) message.obj;
                    try {
                        json.put("mDragFileSuffix", dragAndDropReportEntry.mDragFileSuffix);
                        json.put("mDragFileCount", dragAndDropReportEntry.mDragFileCount);
                        json.put("mDragFileTotalSize", dragAndDropReportEntry.mDragFileTotalSize);
                        json.put("mDragFileAverageRate", dragAndDropReportEntry.mDragFileAverageRate);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_DRAG_FILE_RETRY json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        // Optional.ofNullable(json).get() on this non-null local simply returns
                        // the partly filled object, so a JSON error still produces a report.
                        return (JSONObject) Optional.ofNullable(json).get();
                    }
                }
                // External API call record: identity fields, result, cost, and several phase
                // durations.
                case 60: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof OnehopApiRecord)) {
                        return json;
                    }
                    OnehopApiRecord onehopApiRecord = (OnehopApiRecord) message.obj;
                    try {
                        json.put("packageName", onehopApiRecord.packageName);
                        json.put("service", onehopApiRecord.serviceName);
                        json.put("version", onehopApiRecord.version);
                        json.put("apiName", onehopApiRecord.apiName);
                        json.put("result", onehopApiRecord.result);
                        json.put("costTime", onehopApiRecord.costTime);
                        json.put("ext", onehopApiRecord.ext);
                        json.put("businessType", onehopApiRecord.businessType);
                        json.put("actionType", onehopApiRecord.actionType);
                        // Each phase is computed by the record's getDuration from its own begin
                        // and end stamps.
                        json.put("nearbyTime", onehopApiRecord.getDuration(onehopApiRecord.nearbyBegin, onehopApiRecord.nearbyEnd));
                        json.put("brConnTime", onehopApiRecord.getDuration(onehopApiRecord.brConnBegin, onehopApiRecord.brConnEnd));
                        json.put("authTime", onehopApiRecord.getDuration(onehopApiRecord.authBegin, onehopApiRecord.authEnd));
                        json.put("p2pConnTime", onehopApiRecord.getDuration(onehopApiRecord.p2pConnBegin, onehopApiRecord.p2pConnEnd));
                        json.put("fileTransferTime", onehopApiRecord.getDuration(onehopApiRecord.fileTransferTimeBegin, onehopApiRecord.fileTransferTimeEnd));
                        json.put("e2eTime", onehopApiRecord.getDuration(onehopApiRecord.e2eTimeBegin, onehopApiRecord.e2eTimeEnd));
                        json.put("offLineFileSize", onehopApiRecord.offLineFileSize);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_CONTINUITY_API json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // The same entry type as codes 45 and 46, but a different key set: the source and
                // target package names replace the error and success fields.
                case 63: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragDataReportEntry)) {
                        return json;
                    }
                    DragDataReportEntry dragDataReportEntry = (DragDataReportEntry) message.obj;
                    try {
                        json.put("fileTypes", dragDataReportEntry.mFileTypes);
                        json.put("fileCounts", dragDataReportEntry.mDragFileCount);
                        json.put("fileTotalSize", dragDataReportEntry.mDragFileTotalSize);
                        json.put("resultCode", dragDataReportEntry.mResultCode);
                        json.put("dragOutAppName", dragDataReportEntry.mTransmitPackageName);
                        json.put("dragInAppName", dragDataReportEntry.mCurrentPackName);
                        json.put("connectMode", dragDataReportEntry.mConnectMode);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create DragDataReportEntry json obj fail");
                        return null;
                    }
                }
                // Reports CodeEntry.code under the key "mulitType".
                case 67: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof CodeEntry)) {
                        return json;
                    }
                    int mulitType = ((CodeEntry) message.obj).code;
                    try {
                        json.put("mulitType", mulitType);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "create IntelligentMulitEntry json obj fail");
                        return null;
                    }
                }
                // Drag action, application, file type and time. As in code 48, a JSON error
                // returns the partly filled object.
                case 68: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragAndDropReportEntry)) {
                        return json;
                    }
                    DragAndDropReportEntry dragAndDropReportEntry = (DragAndDropReportEntry) message.obj;
                    try {
                        json.put("mAction", dragAndDropReportEntry.mAction);
                        json.put("mApplication", dragAndDropReportEntry.mApplication);
                        json.put("mFileType", dragAndDropReportEntry.mFileType);
                        json.put("mTime", dragAndDropReportEntry.mTime);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_DRAG_DROP_RETRY json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return (JSONObject) Optional.ofNullable(json).get();
                    }
                }
                // Full drag-and-drop record: direction, packages, file counts, speed, duration,
                // association mode and result.
                case 75: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragDropReportEntry)) {
                        return json;
                    }
                    DragDropReportEntry dragDropReportEntry = (DragDropReportEntry) message.obj;
                    try {
                        json.put("mConnectionType", dragDropReportEntry.connectionType);
                        json.put("mDragDirection", dragDropReportEntry.dragDirection);
                        json.put("mDragType", dragDropReportEntry.dragType);
                        json.put("mDragPackage", dragDropReportEntry.dragPackage);
                        json.put("mDropPackage", dragDropReportEntry.dropPackage);
                        json.put("mDragFileCount", dragDropReportEntry.dragFileCount);
                        json.put("mDragTotalSize", dragDropReportEntry.dragTotalSize);
                        json.put("mFileSuffixs", dragDropReportEntry.fileSuffixs);
                        json.put("mFileSpeed", dragDropReportEntry.fileSpeed);
                        json.put("mDragDuration", dragDropReportEntry.dragDuration);
                        json.put("mDragFileSuccessCount", dragDropReportEntry.dragFileSuccessCount);
                        json.put("mDeviceAssociateMode", dragDropReportEntry.deviceAssociateMode);
                        json.put("mConnectDevNum", dragDropReportEntry.connectDevNum);
                        json.put("mResult", dragDropReportEntry.result);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_REPORT_DRAG_DROP json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Usage counters for one device: key-mouse, shortcut, file drag and text drag.
                case 76: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DragDropStatisticReportEntry)) {
                        return json;
                    }
                    DragDropStatisticReportEntry dragDropStatisticReportEntry = (DragDropStatisticReportEntry) message.obj;
                    try {
                        json.put("mDevice", dragDropStatisticReportEntry.device);
                        json.put("mKeyMouseUseCount", dragDropStatisticReportEntry.keyMouseUseCount);
                        json.put("mShortcutKeyUseCount", dragDropStatisticReportEntry.shortcutKeyUseCount);
                        json.put("mDragFileUseCount", dragDropStatisticReportEntry.dragFileUseCount);
                        json.put("mDragFileErrorCount", dragDropStatisticReportEntry.dragFileErrorCount);
                        json.put("mDragTextUseCount", dragDropStatisticReportEntry.dragTextUseCount);
                        return json;
                    } catch (JSONException e) {
                        String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_REPORT_DRAG_DROP_STATISTIC json obj fail: "));
                        Log.e("Handoff-BDReporter", exceptionMessageInfo);
                        return null;
                    }
                }
                // Sub-window open: connection, package, display and window type, open duration,
                // window number and open mode.
                case 77: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof SubWindowEntry)) {
                        return json;
                    }
                    SubWindowEntry subWindowEntry = (SubWindowEntry) message.obj;
                    try {
                        json.put("CONNECTION_TYPE", subWindowEntry.getConnectionTypeValue());
                        json.put("WINDOW_PACKAGE_NAME", subWindowEntry.getPackageName());
                        json.put("DISPLAY_TYPE", subWindowEntry.getDisplayTypeValue());
                        json.put("WINDOW_TYPE", subWindowEntry.getWindowTypeValue());
                        json.put("OPEN_DURATION", subWindowEntry.getDuration(subWindowEntry.openStart, subWindowEntry.openEnd));
                        json.put("SUB_WINDOW_NUMBER", subWindowEntry.subWindowNumber);
                        json.put("OPEN_MODE", subWindowEntry.getOpenModeValue());
                        subWindowEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-BDReporter");
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getSubWindowOpenObject: create SubWindowReportEntry json obj fail");
                        return null;
                    }
                }
                // Sub-window close. There is no window type; it reports the close duration from
                // closeStart and closeEnd, and the close mode.
                case 78: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof SubWindowEntry)) {
                        return json;
                    }
                    SubWindowEntry subWindowEntry = (SubWindowEntry) message.obj;
                    try {
                        json.put("CONNECTION_TYPE", subWindowEntry.getConnectionTypeValue());
                        json.put("WINDOW_PACKAGE_NAME", subWindowEntry.getPackageName());
                        json.put("DISPLAY_TYPE", subWindowEntry.getDisplayTypeValue());
                        json.put("CLOSE_DURATION", subWindowEntry.getDuration(subWindowEntry.closeStart, subWindowEntry.closeEnd));
                        json.put("SUB_WINDOW_NUMBER", subWindowEntry.subWindowNumber);
                        json.put("CLOSE_MODE", subWindowEntry.getCloseModeValue());
                        subWindowEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-BDReporter");
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getSubWindowCloseObject: create SubWindowReportEntry json obj fail");
                        return null;
                    }
                }
                // Sub-window rotation. The rotate duration comes from rotateStart and rotateEnd;
                // there is no window number.
                case 79: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof SubWindowEntry)) {
                        return json;
                    }
                    SubWindowEntry subWindowEntry = (SubWindowEntry) message.obj;
                    try {
                        json.put("CONNECTION_TYPE", subWindowEntry.getConnectionTypeValue());
                        json.put("WINDOW_PACKAGE_NAME", subWindowEntry.getPackageName());
                        json.put("DISPLAY_TYPE", subWindowEntry.getDisplayTypeValue());
                        json.put("WINDOW_TYPE", subWindowEntry.getWindowTypeValue());
                        json.put("ROTATE_DURATION", subWindowEntry.getDuration(subWindowEntry.rotateStart, subWindowEntry.rotateEnd));
                        subWindowEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-BDReporter");
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getSubWindowDirectionSwitchObject: create SubWindowReportEntry json obj fail");
                        return null;
                    }
                }
                // Sub-window fault: action type and mode, and the error type. There are no
                // durations.
                case 80: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof SubWindowEntry)) {
                        return json;
                    }
                    SubWindowEntry subWindowEntry = (SubWindowEntry) message.obj;
                    try {
                        json.put("CONNECTION_TYPE", subWindowEntry.getConnectionTypeValue());
                        json.put("ACTION_TYPE", subWindowEntry.getActionTypeValue());
                        json.put("WINDOW_PACKAGE_NAME", subWindowEntry.getPackageName());
                        json.put("ACTION_MODE", subWindowEntry.getActionModeValue());
                        json.put("ERROR_TYPE", subWindowEntry.getErrorTypeValue());
                        subWindowEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-BDReporter");
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getSubWindowFaultObject: create SubWindowReportEntry json obj fail");
                        return null;
                    }
                }
                // Unlock outcome. Two fields are converted through getValue(), and the whole entry
                // is logged at info level once the JSON is filled.
                case 81: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof DistributedUnlockEntry)) {
                        return json;
                    }
                    DistributedUnlockEntry distributedUnlockEntry = (DistributedUnlockEntry) message.obj;
                    try {
                        json.put("unlockResult", distributedUnlockEntry.unlockResult.getValue());
                        json.put("unlockFailReason", distributedUnlockEntry.unlockFailReason);
                        json.put("screenLockType", distributedUnlockEntry.screenLockType.getValue());
                        json.put("unlockType", distributedUnlockEntry.unlockType);
                        json.put("unlockApp", distributedUnlockEntry.unlockApp);
                        json.put("unlockAttemptsCount", distributedUnlockEntry.unlockAttemptsCount);
                        LogUtils.logInfo("Handoff-BDReporter", "getDistributedUnlockObject: " + distributedUnlockEntry);
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getDistributedUnlockObject: create getDistributedUnlockObject json obj fail");
                        return null;
                    }
                }
                // Always an empty object, whatever obj holds.
                case 83: {
                    JSONObject json = new JSONObject();
                    LogUtils.checkModuleLoggable("Handoff-BDReporter");
                    return json;
                }
                // Phone-PC panel event. Only the event type value is reported.
                case 84: {
                    JSONObject json = new JSONObject();
                    if (!(message.obj instanceof PhonePcPanelReportEntry)) {
                        return json;
                    }
                    PhonePcPanelReportEntry phonePcPanelReportEntry = (PhonePcPanelReportEntry) message.obj;
                    try {
                        json.put("EVENT_TYPE", phonePcPanelReportEntry.getEventTypeValue());
                        phonePcPanelReportEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-BDReporter");
                        return json;
                    } catch (JSONException e) {
                        Log.e("Handoff-BDReporter", "getPhonePcCapsuleObject: create PhonePcCapsuleReportEntry json obj fail");
                        return null;
                    }
                }
                // Returning null here makes handleMessage log and skip any code not listed in
                // either builder.
                default:
                    return null;
            }
        }

        /**
         * Chooses how to build the payload from message.what, sends it if it is non-null, and logs
         * it. Everything runs on ReporterThread.
         */
        @Override
        public final void handleMessage(Message message) {
            JSONObject buildEventJson;
            switch (message.what) {
                // Pair event. It starts as an empty object, so a wrong-typed obj still produces an
                // empty report. A JSON error clears it, and nothing is sent.
                case 1: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        // Created per message with Locale.US and millisecond precision. It formats
                        // in the device's default time zone.
                        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        ConnectionDfxEntry pairEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("userAction", pairEntry.userAction);
                            buildEventJson.put("pairType", pairEntry.connectedType);
                            // Each begin and end stamp is sent twice: formatted here, and again as
                            // the duration from the matching getter or getDuration.
                            buildEventJson.put("requestPairBegin", format.format(Long.valueOf(pairEntry.requestPairBegin)));
                            buildEventJson.put("requestPairEnd", format.format(Long.valueOf(pairEntry.requestPairEnd)));
                            buildEventJson.put("requestPairTime", pairEntry.getRequestPairTime());
                            buildEventJson.put("pairBegin", format.format(Long.valueOf(pairEntry.pairBegin)));
                            buildEventJson.put("pairEnd", format.format(Long.valueOf(pairEntry.pairEnd)));
                            buildEventJson.put("pairTime", pairEntry.getDuration(pairEntry.pairBegin, pairEntry.pairEnd));
                            buildEventJson.put("pairResult", pairEntry.pairResult);
                            buildEventJson.put("pairFailReason", pairEntry.pairFailReason);
                            buildEventJson.put("isFirstConnect", pairEntry.isFirstConnect);
                            buildEventJson.put("devName", pairEntry.devName);
                            buildEventJson.put("pcConfirmBegin", format.format(Long.valueOf(pairEntry.pcConfirmBegin)));
                            buildEventJson.put("pcConfirmEnd", format.format(Long.valueOf(pairEntry.pcConfirmEnd)));
                            buildEventJson.put("pcConfirmTime", pairEntry.getDuration(pairEntry.pcConfirmBegin, pairEntry.pcConfirmEnd));
                            buildEventJson.put("bluetoothConnectBegin", format.format(Long.valueOf(pairEntry.bluetoothConnectBegin)));
                            buildEventJson.put("bluetoothConnectEnd", format.format(Long.valueOf(pairEntry.bluetoothConnectEnd)));
                            buildEventJson.put("bluetoothConnectTime", pairEntry.getBrConnTime());
                            buildEventJson.put("devType", pairEntry.devType);
                            buildEventJson.put("pcFirstInfo", pairEntry.pcFirstInfo);
                            buildEventJson.put("pcSecondInfo", pairEntry.pcSecondInfo);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_PAIR json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Unpair event. A wrong-typed obj leaves the empty object, which is still sent.
                case 2: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectRecord) {
                        ConnectRecord connectRecord = (ConnectRecord) message.obj;
                        // Negative spans are clamped to zero. For example, startTime 8000 and
                        // endTime 5000 give −3000, which is reported as 0.
                        long pairedTime = connectRecord.endTime - connectRecord.startTime;
                        if (pairedTime < 0L) {
                            pairedTime = 0L;
                        }
                        // The record's stage, errorCode and reason fields are reported as
                        // unpairType, businessType and shareScreening respectively.
                        int unpairType = connectRecord.stage;
                        int businessType = connectRecord.errorCode;
                        int shareScreening = connectRecord.reason;
                        try {
                            buildEventJson.put("pairedTime", pairedTime);
                            buildEventJson.put("unpairType", unpairType);
                            buildEventJson.put("businessType", businessType);
                            buildEventJson.put("shareScreening", shareScreening);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create EVENT_UNPAIR json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // These codes are built in buildEventJson. Its null results, from a wrong type or
                // a JSON error, stop the report below.
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 49:
                case 50:
                case 55:
                case 61:
                case 62:
                    buildEventJson = buildEventJson(message);
                    break;
                // Wi-Fi connect result. It starts as null, so a wrong-typed obj sends nothing,
                // while a JSON error still sends the partly filled object.
                case 12: {
                    buildEventJson = null;
                    if (message.obj instanceof HandoffPairWifiEntry) {
                        HandoffPairWifiEntry handoffPairWifiEntry = (HandoffPairWifiEntry) message.obj;
                        buildEventJson = new JSONObject();
                        try {
                            // Reported as a fixed 0 for every Wi-Fi result.
                            buildEventJson.put("connectFailedFromButtom", 0);
                            buildEventJson.put("connectWifiFailedResult", handoffPairWifiEntry.connectWifiFailedReason);
                            buildEventJson.put("connectWifiResult", handoffPairWifiEntry.connectWifiResult);
                            buildEventJson.put("pcSoftap", handoffPairWifiEntry.pcSoftap);
                            buildEventJson.put("phoneSoftap", handoffPairWifiEntry.phoneSoftap);
                            buildEventJson.put("pcFirstInfo", handoffPairWifiEntry.auxText);
                            buildEventJson.put("pcSecondInfo", handoffPairWifiEntry.auxTextSecond);
                        } catch (JSONException e) {
                            // The partly filled object is still reported.
                            Log.e("Handoff-BDReporter", "create EVENT_WIFI_CONNECT_RESULT json obj fail");
                        }
                    }
                    break;
                }
                // Channel result. It has no dedicated report method here, so it arrives only
                // through a method that takes a caller-chosen code. The null and partial rules
                // match code 12.
                case 13: {
                    buildEventJson = null;
                    if (message.obj instanceof PairResultEntry) {
                        PairResultEntry pairResultEntry = (PairResultEntry) message.obj;
                        int pairType = pairResultEntry.pairCode;
                        int channelResult = pairResultEntry.pairReason;
                        buildEventJson = new JSONObject();
                        try {
                            buildEventJson.put("pairType", pairType);
                            buildEventJson.put("channelResult", channelResult);
                        } catch (JSONException e) {
                            // The partly filled object is still reported.
                            Log.e("Handoff-BDReporter", "create EVENT_CHANNEL_CONNECTED_RESULT json obj fail");
                        }
                    }
                    break;
                }
                // Screen freeze data: the reason plus the sink, source and P2P Wi-Fi channels. A
                // wrong-typed obj sends an empty object.
                case 51: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ReportData) {
                        ReportData reportData = (ReportData) message.obj;
                        try {
                            buildEventJson.put("shareScreenFrozenReason", reportData.shareScreenFrozenReason);
                            buildEventJson.put("isChannelChanged", reportData.isChannelChanged);
                            buildEventJson.put("sinkWifiChannel", reportData.sinkWifiChannel);
                            buildEventJson.put("sourceWifiChannel", reportData.sourceWifiChannel);
                            buildEventJson.put("wifiP2pChannel", reportData.wifiP2pChannel);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create freezingreport json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Connection default event, sent under a fixed event id.
                case 52: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("connectedType", connectionDfxEntry.connectedType);
                            buildEventJson.put("businessType", connectionDfxEntry.businessType);
                            buildEventJson.put("remoteDeviceType", connectionDfxEntry.remoteDeviceType);
                            buildEventJson.put("E2EResult", connectionDfxEntry.E2EResult);
                            buildEventJson.put("E2ETime", connectionDfxEntry.getE2eTime());
                            buildEventJson.put("brConnTime", connectionDfxEntry.getBrConnTime());
                            buildEventJson.put("authTime", connectionDfxEntry.getAuthTime());
                            buildEventJson.put("p2pConnTime", connectionDfxEntry.getP2pConnTime());
                            buildEventJson.put("msdpTime", connectionDfxEntry.getMsdpTime());
                            // Note the source fields: authType comes from connectAuthType, and
                            // E2EFailReason from E2EFailSecondaryReason, not from the fields with
                            // matching names.
                            buildEventJson.put("authType", connectionDfxEntry.connectAuthType);
                            buildEventJson.put("chLoad", connectionDfxEntry.chLoad);
                            // Reported as a fixed -1 for every connection default event.
                            buildEventJson.put("band", -1);
                            buildEventJson.put("E2EFailType", connectionDfxEntry.E2EFailType);
                            buildEventJson.put("E2EFailReason", connectionDfxEntry.E2EFailSecondaryReason);
                            buildEventJson.put("connectMode", connectionDfxEntry.connectMode);
                            buildEventJson.put("wifiRssi", connectionDfxEntry.wifiRssi);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create connection default json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Connection timing subset, with no result or failure fields. It is sent under its
                // own fixed event id.
                case 53: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("connectedType", connectionDfxEntry.connectedType);
                            buildEventJson.put("businessType", connectionDfxEntry.businessType);
                            buildEventJson.put("remoteDeviceType", connectionDfxEntry.remoteDeviceType);
                            buildEventJson.put("E2ETime", connectionDfxEntry.getE2eTime());
                            buildEventJson.put("brConnTime", connectionDfxEntry.getBrConnTime());
                            buildEventJson.put("authTime", connectionDfxEntry.getAuthTime());
                            buildEventJson.put("p2pConnTime", connectionDfxEntry.getP2pConnTime());
                            buildEventJson.put("msdpTime", connectionDfxEntry.getMsdpTime());
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create connection slow json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Connection failure reasons. E2EFailType is sent as the primary reason code and
                // E2EFailSecondaryReason as the secondary one.
                case 54: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("connectedType", connectionDfxEntry.connectedType);
                            buildEventJson.put("businessType", connectionDfxEntry.businessType);
                            buildEventJson.put("remoteDeviceType", connectionDfxEntry.remoteDeviceType);
                            buildEventJson.put("primaryReasonCode", connectionDfxEntry.E2EFailType);
                            buildEventJson.put("secondaryReasonCode", connectionDfxEntry.E2EFailSecondaryReason);
                        } catch (JSONException e) {
                            String exceptionMessageInfo = SinkLogHelper.appendExceptionMessage(e, TextHelper.startBuilder("create connection fail json obj fail: "));
                            Log.e("Handoff-BDReporter", exceptionMessageInfo);
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Business identifiers only. It is sent under its own fixed id, which differs in
                // its leading digits from those of codes 52 to 55.
                case 69: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("BIZ_TRUNCATED_UUID", connectionDfxEntry.bizTruncatedUuid);
                            buildEventJson.put("BIZ_PACKAGE_NAME", connectionDfxEntry.bizPackageName);
                        } catch (JSONException e) {
                            Log.e("Handoff-BDReporter", "create connection default json obj fail");
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Only the entry's connectionStatistics value is reported. This code takes the
                // code-plus-offset event id.
                case 71: {
                    buildEventJson = new JSONObject();
                    if (message.obj instanceof ConnectionDfxEntry) {
                        ConnectionDfxEntry connectionDfxEntry = (ConnectionDfxEntry) message.obj;
                        try {
                            buildEventJson.put("connectionStatistics", connectionDfxEntry.connectionStatistics);
                        } catch (JSONException e) {
                            Log.e("Handoff-BDReporter", "create connection default json obj fail");
                            buildEventJson = null;
                        }
                    }
                    break;
                }
                // Every code not handled above, including 0, 3 and any unlisted value, goes to
                // buildOtherEventJson, which returns null for codes it does not know.
                default:
                    buildEventJson = buildOtherEventJson(message);
                    break;
            }
            // This is the single point where a failed or unknown event is dropped. Only this log
            // line remains of it.
            if (buildEventJson == null) {
                Log.e("Handoff-BDReporter", " get report obj null");
                return;
            }
            // Codes 52, 53, 54, 55 and 69 map to fixed ids. Any other code is added to one of two
            // bases, chosen by OneHopDeviceStatus.isCarDevice() when the message is handled. For
            // example, code 4 becomes 991930004, or 991939004 on a car device.
            HiViewEx.report(HiViewEx.byContent((message.what == 52 ? 950015000 : message.what == 54 ? 950015001 : message.what == 53 ? 950015002 : message.what == 55 ? 950015004 : message.what == 69 ? 951003001 : message.what + (OneHopDeviceStatus.isCarDevice() ? 991939000 : 991930000)), BdReporter.context, buildEventJson.toString()));
            // Logs the full payload at info level after each send, including every field value.
            LogUtils.logInfo("Handoff-BDReporter", "report event " + message.what + ": " + buildEventJson);
        }
    }
}
