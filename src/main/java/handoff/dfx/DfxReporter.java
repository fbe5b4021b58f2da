/*
 * Turns diagnostic events from connection, drag-and-drop, device-switch, file and window code into
 * JSON and reports them through HiViewEx on a looper thread. Callers use the singleton's report
 * methods, which wrap an entry object in a Message whose what field is the event code and post it
 * to the shared static ReportHandler. handleMessage runs on the looper supplied by ReporterThread,
 * picks a builder by event code, and hands the resulting JSON to reportDfxEvent. reportDfxEvent
 * lifts any HiTraceId out of the payload and sets it as the current trace around the report. One
 * path instead forwards connection statistics synchronously to BdReporter under a lock.
 */
package handoff.dfx;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.HiViewEx;
import com.huawei.pcassistant.collaboration.util.bdreport.MultiScreenCollaborationEventType;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;

import java.util.ArrayList;
import java.util.List;

import app.handoff.EmcomConnectManager;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.BdReporter.ReporterThread;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import model.DeviceSwitchEntry;
import model.DragDataReportEntry;
import model.FileTransferEntry;
import model.MdfsEntry;
import model.MultiScreenAppCloseEntry;
import model.PhonePcAppStartEntry;
import model.ReportEntry;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public final class DfxReporter {
    /**
     * Lazily created singleton; in this class only getInstance assigns it.
     */
    public static DfxReporter instance;
    /**
     * Static, so it is shared by every caller regardless of instance; null until initReportHandler
     * runs, and the handler-based report methods check it before use.
     */
    public static ReportHandler reportHandler;
    /**
     * Gate for reportPhoneConnectionStatistics only; it starts false, so that method returns
     * immediately until something sets this to true.
     */
    public boolean enabled = false;

    /**
     * Synchronized on the class so concurrent first calls still create one instance; the
     * error-level log fires only on that first creation.
     */
    public static synchronized DfxReporter getInstance() {
        if (instance == null) {
            instance = new DfxReporter();
            Log.e("Handoff-DfxReporter","getInstance, sInstance is null !");
        }
        return instance;
    }

    /**
     * Builds a new handler bound to ReporterThread's looper, so all handleMessage work runs on
     * that thread rather than the caller's; each call replaces the shared handler.
     */
    public static void initReportHandler() {
        reportHandler = new ReportHandler(ReporterThread.obtainLooper());
    }

    /**
     * Dispatches posted report messages by their what code to a JSON builder and sends the result
     * to HiViewEx, running on the looper it was built with.
     */
    public static final class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }
        @Override
        public final void handleMessage(Message msg) {
            // Stays null for unknown codes, which fall through to the null check below and are
            // logged and dropped.
            JSONObject jsonObject = null;
            switch (msg.what) {
                // multi-screen collaboration events and multi-display app close
                case 950009010:
                case 950009020:
                case 950009030:
                case 950009090:
                case 991930064:
                    jsonObject = getMultiScreenCollaborationDfxObject(msg);
                    break;
                // drag and drop fatal
                case 950009310:
                    jsonObject = getDragFatalJsonObj(msg);
                    break;
                // drag and drop statistics
                case 950009390:
                    jsonObject = getDragStaticJsonObj(msg);
                    break;
                // distributed file events
                case 950009110:
                case 950009190:
                    jsonObject = getFileCollaborationDfxObject(msg);
                    break;
                case 950009210:
                    jsonObject = getDeviceSwitchFatalJsonObj(msg);
                    break;
                case 950009290:
                    jsonObject = getDeviceSwitchStaticJsonObj(msg);
                    break;
                // multi-stream sub window fault
                case 950009410:
                    jsonObject = getMultiStreamSubWindowFaultJsonObj(msg);
                    break;
                // list of phone/PC app start entries, each reported separately
                case 991930078:
                    // Batch case: each element of a list in msg.obj becomes its own event under
                    // the same code. A non-list obj leaves size at 0, so nothing is reported but
                    // the clear below still runs.
                    int size = 0;
                    ArrayList<?> entries = null;
                    if (msg.obj instanceof ArrayList<?>) {
                        entries = (ArrayList<?>) msg.obj;
                        size = entries.size();
                    } else {
                        entries = new ArrayList<>();
                    }
                    for (int i = 0; i < size; i++) {
                        Object phonePcAppStartEntry = entries.get(i);
                        JSONObject value = getCollaborationAppStaticJsonObj(msg, phonePcAppStartEntry);
                        // Null means building that element's JSON threw; it is skipped and the
                        // loop moves on. An element that is not a PhonePcAppStartEntry yields an
                        // empty object, which is still reported.
                        if (value == null) {
                            continue;
                        }
                        reportDfxEvent(msg.what, value);
                        value.toString();
                        LogUtils.checkModuleLoggable("Handoff-DfxReporter");
                    }
                    // Runs after every batch message, even one with no usable list, emptying the
                    // app start entries held by EmcomConnectManager.
                    EmcomConnectManager.getInstance().getAppStartEntries().clear();
                    // Returns here so the single-event reporting below does not also run on the
                    // still-null jsonObject.
                    return;
                default:
                    break;
            }
            // Covers unknown codes and builders that return null on a JSONException or wrong obj
            // type; builders that return an empty object pass this check and report an empty
            // event.
            if (jsonObject == null) {
                Log.e("Handoff-DfxReporter"," get report obj null");
                return;
            }
            // Single-event path for every code except the batch case, which returned above.
            reportDfxEvent(msg.what, jsonObject);
            jsonObject.toString();
            LogUtils.checkModuleLoggable("Handoff-DfxReporter");
        }

        /**
         * Second-level dispatch for the five codes grouped in handleMessage; any other code
         * returns null.
         */
        private JSONObject getMultiScreenCollaborationDfxObject(Message msg) {
            JSONObject jsonObject = null;
            switch (msg.what) {
                case 950009010:
                    jsonObject = getPairFailureJsonObj(msg);
                    break;
                case 950009020:
                    jsonObject = getP2PJsonObj(msg);
                    break;
                case 950009030:
                    jsonObject = getMultiScreenCollaborationFatalJsonObj(msg);
                    break;
                case 950009090:
                    jsonObject = getMultiScreenCollaborationStaticsObject(msg);
                    break;
                case 991930064:
                    jsonObject = getMultiScreenCollaborationApplicationCloseObj(msg);
                    break;
                default:
                    break;
            }
            return jsonObject;
        }

        /**
         * Reports synchronously on the handler thread. A traceId key is always removed before
         * sending, so it never appears in the reported JSON; only when its value is a HiTraceId
         * does it also become the active trace.
         */
        public final void reportDfxEvent(int what, JSONObject jsonObject){
            LogUtils.logInfo("Handoff-DfxReporter", "report dfx event: " + what);
            HiTraceId traceId = null;
            try {
                // A builder that put a null trace id leaves no traceId key here, since
                // JSONObject.put with a null value removes the mapping.
                if(jsonObject.has("traceId")){
                    Object traceId_o = jsonObject.get("traceId");
                    if(traceId_o instanceof HiTraceId){
                        traceId = (HiTraceId) traceId_o;
                    }
                    jsonObject.remove("traceId");
                }
            } catch (JSONException e) {
                // A JSONException here leaves traceId null, so the event is still reported, just
                // without a trace context.
                Log.e("Handoff-DfxReporter","JSONException,get exception!");
            }
            if(traceId != null){
                long chainId = traceId.getChainId();
                Long.toHexString(chainId);
                LogUtils.checkModuleLoggable("Handoff-DfxReporter");
                // Set-then-clear brackets the single report call so the trace id is attached to
                // this event only and not left on the handler thread for the next message.
                HiTrace.setId(traceId);
                HiViewEx.report(HiViewEx.byJson(what, jsonObject));
                HiTrace.clearId();
            }else{
                HiViewEx.report(HiViewEx.byJson(what, jsonObject));
            }
        }

        /**
         * Builds the sub-window fault event from a SubWindowEntry's value getters. Any other obj
         * type yields an empty object rather than null, so an empty event is still reported; only
         * a JSONException returns null and drops it.
         */
        private JSONObject getMultiStreamSubWindowFaultJsonObj(Message msg) {
            JSONObject subJson = new JSONObject();
            if (msg.obj instanceof SubWindowEntry) {
                SubWindowEntry subWindowEntry = (SubWindowEntry) msg.obj;
                try {
                    subJson.put("CONNECTION_TYPE", subWindowEntry.getConnectionTypeValue());
                    subJson.put("ACTION_TYPE", subWindowEntry.getActionTypeValue());
                    subJson.put("WINDOW_PACKAGE_NAME", subWindowEntry.getPackageName());
                    subJson.put("ACTION_MODE", subWindowEntry.getActionModeValue());
                    subJson.put("ERROR_TYPE", subWindowEntry.getErrorTypeValue());
                    subWindowEntry.toString();
                    LogUtils.checkModuleLoggable("Handoff-DfxReporter");
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","getMultiStreamSubWindowFaultJsonObj: create SubWindowEntry json obj fail");
                    return null;
                }
            }
            return subJson;
        }

        /**
         * Both distributed file codes share one builder; the switch makes any other code return
         * null.
         */
        private JSONObject getFileCollaborationDfxObject(Message msg) {
            JSONObject fileJson = null;
            switch (msg.what) {
                case 950009110:
                case 950009190:
                    fileJson = getDfsJsonObj(msg);
                    break;
                default:
                    break;
            }
            return fileJson;
        }

        /**
         * Unlike most builders, a wrong obj type returns null here, so handleMessage logs and
         * drops the event instead of sending an empty one. The JSON layout comes entirely from the
         * entry's own toJson.
         */
        private JSONObject getDfsJsonObj(Message msg) {
            if (!(msg.obj instanceof ReportEntry)) {
                return null;
            }
            ReportEntry entry = (ReportEntry) msg.obj;
            JSONObject jsonObject = null;
            try {
                jsonObject = entry.toJson();
            } catch (JSONException e) {
                Log.e("Handoff-DfxReporter","create dfs json obj fail");
                return null;
            }
            return jsonObject;
        }

        /**
         * Builds the fatal device switch event. On a JSONException the error is logged and the
         * object is returned with the fields added before the failure, so it is still reported.
         * The trace id stored here is consumed and removed by reportDfxEvent.
         */
        private JSONObject getDeviceSwitchFatalJsonObj(Message msg) {
            LogUtils.logInfo("Handoff-DfxReporter", "getDeviceSwitchFatalJsonObj");
            JSONObject deviceSwitchFatalJson = new JSONObject();
            if (msg.obj instanceof DeviceSwitchEntry) {
                DeviceSwitchEntry deviceSwitchEntry = (DeviceSwitchEntry) msg.obj;
                try {
                    deviceSwitchFatalJson.put("virtualDeviceType", deviceSwitchEntry.mDeviceType);
                    deviceSwitchFatalJson.put("switchDirection", deviceSwitchEntry.mSwitchDirection);
                    deviceSwitchFatalJson.put("vdsErrorType", deviceSwitchEntry.mVdsErrorType);
                    deviceSwitchFatalJson.put("traceId", deviceSwitchEntry.mTraceId);
                    deviceSwitchFatalJson.put("connectMode", deviceSwitchEntry.mConnectMode);
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create HIVIEW_EVENT_VIRTUAL_DEVICE_SWITCH_FATAL json obj fail");
                }
            }
            return deviceSwitchFatalJson;
        }

        /**
         * Same shape as the fatal builder, but carries elapsed time and switch results instead of
         * an error type; the same partial-object return applies on a JSONException.
         */
        private JSONObject getDeviceSwitchStaticJsonObj(Message msg) {
            LogUtils.logInfo("Handoff-DfxReporter", "getDeviceSwitchStaticJsonObj");
            JSONObject deviceSwitchStaticJson = new JSONObject();
            if (msg.obj instanceof DeviceSwitchEntry) {
                DeviceSwitchEntry deviceSwitchEntry = (DeviceSwitchEntry) msg.obj;
                try {
                    deviceSwitchStaticJson.put("virtualDeviceType", deviceSwitchEntry.mDeviceType);
                    deviceSwitchStaticJson.put("switchDirection", deviceSwitchEntry.mSwitchDirection);
                    deviceSwitchStaticJson.put("virtualDeviceElapsedTime", deviceSwitchEntry.mVirtualDeviceElapsedTime);
                    deviceSwitchStaticJson.put("virtualDeviceSwitchResults", deviceSwitchEntry.mVirtualDeviceSwitchResults);
                    deviceSwitchStaticJson.put("traceId", deviceSwitchEntry.mTraceId);
                    deviceSwitchStaticJson.put("connectMode", deviceSwitchEntry.mConnectMode);
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create HIVIEW_EVENT_VIRTUAL_DEVICE_SWITCH_STASIC json obj fail");
                }
            }
            return deviceSwitchStaticJson;
        }

        /**
         * Fatal drag event: direction and error type, plus trace id and connect mode. A wrong obj
         * type gives an empty object that is still reported.
         */
        private JSONObject getDragFatalJsonObj(Message msg) {
            JSONObject dragFatalStaticJson = new JSONObject();
            if (msg.obj instanceof DragDataReportEntry) {
                DragDataReportEntry dragDataReportEntry = (DragDataReportEntry) msg.obj;

                try {
                    dragFatalStaticJson.put("dragDirection", (long) dragDataReportEntry.mDragDirection);
                    dragFatalStaticJson.put("dragDropErrorType", (long) dragDataReportEntry.mDragDropErrorType);
                    dragFatalStaticJson.put("traceId", dragDataReportEntry.mTraceId);
                    dragFatalStaticJson.put("connectMode", dragDataReportEntry.mConnectMode);
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create HIVIEW_EVENT_DRAG_AND_DROP_FATAL json obj fail");
                }
            }
            return dragFatalStaticJson;
        }

        /**
         * Statistics drag event. Keys do not match entry fields one to one: fileSize carries
         * mDragFileCount and transferElapsedTime carries mDragDuration.
         */
        private JSONObject getDragStaticJsonObj(Message msg) {
            JSONObject dragStaticJson = new JSONObject();
            if (msg.obj instanceof DragDataReportEntry) {
                DragDataReportEntry dragDataReportEntry = (DragDataReportEntry) msg.obj;
                try {
                    dragStaticJson.put("dragDirection", (long) dragDataReportEntry.mDragDirection);
                    dragStaticJson.put("transferElapsedTime", dragDataReportEntry.mDragDuration);
                    dragStaticJson.put("extensionType", dragDataReportEntry.mFileTypes);
                    dragStaticJson.put("fileSize", dragDataReportEntry.mDragFileCount);
                    dragStaticJson.put("transferResults", dragDataReportEntry.mResultCode);
                    dragStaticJson.put("traceId", dragDataReportEntry.mTraceId);
                    dragStaticJson.put("connectMode", dragDataReportEntry.mConnectMode);
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create HIVIEW_EVENT_DRAG_AND_DROP_STASIC json obj fail");
                }
            }
            return dragStaticJson;
        }

        /**
         * Pair failure event, traced with the entry's pair trace id. Keys map to differently named
         * getters, for example remoteDeviceType comes from getUserOperation and authType from
         * getMsdpReason.
         */
        private JSONObject getPairFailureJsonObj(Message msg) {
            JSONObject pairFailureJson = new JSONObject();
            if (msg.obj instanceof ConnectionDfxEntry) {
                ConnectionDfxEntry dfxEntry = (ConnectionDfxEntry) msg.obj;
                try {
                    pairFailureJson.put("traceId", dfxEntry.getPairTraceId());
                    pairFailureJson.put("requestConnEntry", dfxEntry.getConnectEvent());
                    pairFailureJson.put("remoteDeviceType", dfxEntry.getUserOperation());
                    pairFailureJson.put("requestPairTime", dfxEntry.getNegotiateCostTime());
                    pairFailureJson.put("BRConnTime", dfxEntry.getPairCostTime());
                    pairFailureJson.put("authType", dfxEntry.getMsdpReason());
                    pairFailureJson.put("authTime", dfxEntry.getAuthCostTime());
                    pairFailureJson.put("BTPairFail", dfxEntry.getPairReason());
                    pairFailureJson.put("REMOTE_BIZ_TRUNCATED_UUID", dfxEntry.getRemoteDeviceId());
                    pairFailureJson.put("BIZ_PACKAGE_NAME", dfxEntry.getRemotePackageName());
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create multi-screen collaboration bt pair json obj fail");
                    return null;
                }
            }
            return pairFailureJson;
        }

        /**
         * P2P failure event, traced with the P2P trace id rather than the pair one.
         * cmdChannelConnTime is derived by the entry's calcDuration from the channel begin and
         * fail times.
         */
        private JSONObject getP2PJsonObj(Message msg) {
            JSONObject p2pJson = new JSONObject();
            if (msg.obj instanceof ConnectionDfxEntry) {
                ConnectionDfxEntry dfxEntry = (ConnectionDfxEntry) msg.obj;
                try {
                    p2pJson.put("traceId", dfxEntry.getP2pTraceId());
                    p2pJson.put("requestConnEntry", dfxEntry.getConnectEvent());
                    p2pJson.put("remoteDeviceType", dfxEntry.getUserOperation());
                    p2pJson.put("p2pConnTime", dfxEntry.getDataChannelCostTime());
                    p2pJson.put("p2pConnFail", dfxEntry.getP2pErrorCode());
                    p2pJson.put("REMOTE_BIZ_TRUNCATED_UUID", dfxEntry.getRemoteDeviceId());
                    p2pJson.put("BIZ_PACKAGE_NAME", dfxEntry.getRemotePackageName());
                    p2pJson.put("cmdChannelConnTime",
                            dfxEntry.calcDuration(dfxEntry.getChannelBeginTime(), dfxEntry.getChannelFailTime()));
                    p2pJson.put("cmdChannelConnResult", dfxEntry.getChannelResult());
                    p2pJson.put("cmdChannelFailReason", dfxEntry.getChannelFailCode());
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create multi-screen collaboration P2P json obj fail");
                    return null;
                }
            }
            return p2pJson;
        }

        /**
         * Fatal collaboration event with end-to-end and projection timings, traced with the MSDP
         * trace id. A JSONException returns null so the event is dropped.
         */
        private JSONObject getMultiScreenCollaborationFatalJsonObj(Message msg) {
            JSONObject fatalJson = new JSONObject();
            if (msg.obj instanceof ConnectionDfxEntry) {
                ConnectionDfxEntry dfxEntry = (ConnectionDfxEntry) msg.obj;
                try {
                    fatalJson.put("traceId", dfxEntry.getMsdpTraceId());
                    fatalJson.put("e2eTime", dfxEntry.getTotalCostTime());
                    fatalJson.put("msdpConnTime", dfxEntry.getProjectionCostTime());
                    fatalJson.put("msdpConnFail", dfxEntry.getMsdpErrorCode());
                    fatalJson.put("REMOTE_BIZ_TRUNCATED_UUID", dfxEntry.getRemoteDeviceId());
                    fatalJson.put("BIZ_PACKAGE_NAME", dfxEntry.getRemotePackageName());
                    fatalJson.put("connectMode", dfxEntry.getConnectModeCode());
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create multi-screen collaboration json obj fail");
                    return null;
                }
            }
            return fatalJson;
        }

        /**
         * App close event from a MultiScreenAppCloseEntry's package, time and status fields;
         * another obj type, null included, gives an empty object that is still reported.
         */
        private JSONObject getMultiScreenCollaborationApplicationCloseObj(Message msg) {
            JSONObject appClose = new JSONObject();
            if (msg.obj instanceof MultiScreenAppCloseEntry) {
                MultiScreenAppCloseEntry entry = (MultiScreenAppCloseEntry) msg.obj;
                try {
                    appClose.put("current_window_app", entry.mPackageName);
                    appClose.put("time", entry.mTime);
                    appClose.put("status", entry.mStatus);
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create MultiScreenAppCloseEntry json obj fail");
                    return null;
                }
            }
            return appClose;
        }

        /**
         * Success-rate statistics: each of four stages adds exactly one counter key set to 1,
         * chosen by whether its getter returns 1. For example, getAuthReason 1 and getP2pReason 0
         * give BRPairSuccess and p2pConnFail. A non-ConnectionDfxEntry obj is logged yet the empty
         * object is still returned.
         */
        private JSONObject getMultiScreenCollaborationStaticsObject(Message msg) {
            LogUtils.logInfo("Handoff-DfxReporter", "getMultiScreenCollaborationStaticsObject");
            JSONObject staticJson = new JSONObject();
            if (msg.obj instanceof ConnectionDfxEntry) {
                ConnectionDfxEntry dfxEntry = (ConnectionDfxEntry) msg.obj;
                try {
                    staticJson.put("requestConnEntry", dfxEntry.getConnectEvent());
                    staticJson.put("remoteDeviceType", dfxEntry.getUserOperation());
                    if (dfxEntry.getAuthReason() == 1) {
                        staticJson.put("BRPairSuccess", 1);
                    } else {
                        staticJson.put("BRPairFail", 1);
                    }
                    if (dfxEntry.getP2pReason() == 1) {
                        staticJson.put("p2pConnSuccess", 1);
                    } else {
                        staticJson.put("p2pConnFail", 1);
                    }
                    if (dfxEntry.getConnectResult() == 1) {
                        staticJson.put("dmsdpConnSuccess", 1);
                    } else {
                        staticJson.put("dmsdpConnFail", 1);
                    }
                    if (dfxEntry.getConnectState() == 1) {
                        staticJson.put("e2eSuccess", 1);
                    } else {
                        staticJson.put("e2eFail", 1);
                    }
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","create multi-screen collaboration json obj fail");
                    return null;
                }
            } else {
                Log.e("Handoff-DfxReporter","getMultiScreenCollaborationStaticsObject fail!");
            }
            return staticJson;
        }

        /**
         * msg is not read, only the list element. Builds package name and duration for one app
         * start entry; an element of another type yields an empty object.
         */
        private JSONObject getCollaborationAppStaticJsonObj(Message msg, Object entry) {
            JSONObject jsonObject = new JSONObject();
            if (entry instanceof PhonePcAppStartEntry) {
                PhonePcAppStartEntry phonePcAppStartEntry = (PhonePcAppStartEntry) entry;
                try {
                    jsonObject.put("WINDOW_PACKAGE_NAME", phonePcAppStartEntry.mPackageName);
                    jsonObject.put("CLOSE_DURATION", phonePcAppStartEntry.mTime);
                    phonePcAppStartEntry.toString();
                    LogUtils.checkModuleLoggable("Handoff-DfxReporter");
                } catch (JSONException e) {
                    Log.e("Handoff-DfxReporter","getCollaborationAppStaticJsonObj: create Entry json obj fail");
                    return null;
                }
            }
            return jsonObject;
        }
    }

    /**
     * Posts the entry under the sub-window fault code. When the handler is missing it is created
     * and this entry is not posted; later calls reach the new handler.
     */
    public final void reportMultiStreamSubWindowFault(SubWindowEntry entry) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(950009410, entry)
                    .sendToTarget();
        } else {
            Log.e("Handoff-DfxReporter","reportMultiStreamSubWindowFault: sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Posts the whole list as one batch message for handleMessage to split, handing the same list
     * reference to the handler thread. An empty list returns early and a null list throws from
     * isEmpty; with no handler, one is created and the list is not posted.
     */
    public final void reportMultiStreamSubWindowFaults(List<PhonePcAppStartEntry> phonePcAppStartEntryList) {
        if (phonePcAppStartEntryList.isEmpty()) {
            Log.e("Handoff-DfxReporter","reportMultiStreamSubWindowFault: phonePcAppStartEntryList is empty");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(991930078, phonePcAppStartEntryList)
                    .sendToTarget();
        } else {
            Log.e("Handoff-DfxReporter","reportMultiStreamSubWindowFault: sReportHandler is null");
            initReportHandler();
        }
    }

    /**
     * Creates the handler if needed and then posts. what is used unchanged: a code handleMessage
     * does not know is logged and dropped, and a code of another case goes to that case's builder.
     */
    public final void reportDeviceSwitch(int what, DeviceSwitchEntry deviceSwitchEntry) {
        Log.e("Handoff-DfxReporter","reportDeviceSwitch enter");
        if (reportHandler == null) {
            Log.e("Handoff-DfxReporter","reportDeviceSwitchData...mReportHandler is null");
            initReportHandler();
        }
        reportHandler.obtainMessage(what, deviceSwitchEntry).sendToTarget();
    }

    /**
     * Maps the event type to its code and posts the connection entry; a null entry returns early,
     * and a missing handler is created before posting.
     */
    public final void reportMultiScreenCollaborationEvent(MultiScreenCollaborationEventType type, ConnectionDfxEntry dfxEntry) {
        if (dfxEntry == null) {
            Log.e("Handoff-DfxReporter","reportMultiScreenCollaborationEvent...entry null");
            return;
        }
        if (reportHandler == null) {
            Log.e("Handoff-DfxReporter","reportMultiScreenCollaborationEvent...mReportHandler is null");
            initReportHandler();
        }
        // Any type not listed below leaves key at 0, which handleMessage treats as unknown: no
        // builder runs and the message is logged and dropped.
        int key = 0;
        switch (type) {
            case BT_PAIR_FAILED:
                key = 950009010;
                break;
            case P2P_CONNECT_FAILED:
                key = 950009020;
                break;
            case COLLABORATION_FAILED:
                key = 950009030;
                break;
            case SUCCESS_RATE_STATICS:
                key = 950009090;
                break;
            default:
                break;
        }
        reportHandler.obtainMessage(key, dfxEntry).sendToTarget();
    }

    /**
     * Posts the app close entry under its code; without a handler it creates one and this entry is
     * not posted. A null entry is still posted and becomes an empty event.
     */
    public final void reportMultiDisplayAppClosed(MultiScreenAppCloseEntry multiScreenAppCloseEntry) {
        if (reportHandler != null) {
            reportHandler.obtainMessage(991930064,
                    multiScreenAppCloseEntry).sendToTarget();
            return;
        }
        Log.e("Handoff-DfxReporter","reportMultiDisplayAppClosed...sReportHandler is null");
        initReportHandler();
    }

    /**
     * Runs synchronously on the caller's thread, not the handler. The project mode is written
     * through getConnectionEntry before the lock is taken; the report then happens under
     * connectionLock only if the connectionEntry field is set and connectionActive is true.
     */
    public final void reportPhoneConnectionStatistics(int projectMode) {
        if (!enabled) {
            return;
        }
        HandoffBdReport.getConnectionEntry().setProjectMode(projectMode);
        LogUtils.logInfo("Handoff-BDReportUtil", "reportPhoneConnectionStatistics.");
        synchronized (HandoffBdReport.connectionLock) {
            if (HandoffBdReport.connectionEntry == null) {
                return;
            }
            if (!HandoffBdReport.connectionActive) {
                return;
            }
            BdReporter.getInstance().reportMultiScreenCollaboration(HandoffBdReport.connectionEntry);
        }
    }

    /**
     * Routes distributed file entries by runtime type, testing MdfsEntry first and then
     * FileTransferEntry, each to its own code; other ReportEntry types are logged and not posted.
     * A missing handler is created and then used.
     */
    public final void reportCallEvent(ReportEntry entry) {
        if (entry == null) {
            Log.e("Handoff-DfxReporter","CallEntry...entry null");
            return;
        }
        if (reportHandler == null) {
            Log.e("Handoff-DfxReporter","CallEntry...mReportHandler is null");
            initReportHandler();
        }
        if (entry instanceof MdfsEntry) {
            reportHandler.obtainMessage(950009110, entry).sendToTarget();
        } else if (entry instanceof FileTransferEntry) {
            reportHandler.obtainMessage(950009190, entry).sendToTarget();
        } else {
            Log.e("Handoff-DfxReporter","DistributedFileEvent is not support");
        }
    }

    /**
     * what is passed through, so it decides which builder runs, normally one of the two drag
     * codes. A null entry returns early; a missing handler is created and this entry is not
     * posted.
     */
    public final void reportDragAndDropEvent(int what, DragDataReportEntry entry) {
        if (entry == null) {
            Log.e("Handoff-DfxReporter","reportDragAndDropEvent...entry is null");
            return;
        }
        if (reportHandler != null) {
            reportHandler.obtainMessage(what, entry).sendToTarget();
            return;
        }
        Log.e("Handoff-DfxReporter","reportDragAndDropEvent...mReportHandler is null");
        initReportHandler();
    }
}
