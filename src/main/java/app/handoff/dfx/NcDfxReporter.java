/*
 * Reports connection-diagnostic events as JSON strings through an INcDft service. Each
 * handleNcDfx* builder puts a result or step into a JSONObject with an elapsed-realtime timestamp
 * and passes it to deliverToReportHandler, which posts it to reportHandler; NcDfxHandler then
 * calls reportDft on ncDftService, starting a bind first if needed. Events that arrive while no
 * service is available wait in pendingQueue under queueLock until the connection callback flushes
 * them. ncDftService and serviceBound are static state shared by the handler thread, the binding
 * callbacks and getDfxP2pErrorCode, which packs the service's P2P failure fields into one integer
 * that isErrorCodeInvalid decodes.
 */
package app.handoff.dfx;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.HiViewEx;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff2.TextHelper;
import app.ncdft.INcDft;
import app.onehop.DeviceDataUtils;
import util.EmuiUtils;
import util.LogUtils;

public final class NcDfxReporter {
    /**
     * Null until onServiceConnected stores a local interface or proxy, and null again after a
     * disconnect; while null, NcDfxHandler queues events instead of sending them.
     */
    public static INcDft ncDftService;
    /**
     * Must be set elsewhere before events are produced; while it is null, deliverToReportHandler
     * drops every event.
     */
    public static NcDfxHandler reportHandler = null;
    /**
     * Holds the result of the last bindService call; while true, bindToService does nothing, and
     * only onServiceDisconnected sets it back to false.
     */
    public static boolean serviceBound;
    public static int lastErrorCode = -1;
    /**
     * Guards pendingQueue and the handler's check-then-queue step. Because onServiceConnected
     * stores the service before taking this lock to flush, an event is either sent directly or
     * queued before the flush, never stranded.
     */
    public static final Object queueLock = new Object();
    /**
     * Taken only where onServiceDisconnected clears serviceBound.
     */
    public static final Object bindLock = new Object();

    /**
     * In-process INcDft set at application start: events go straight to HiView through the
     * BdReporter's context, the same path BdReporter uses, and no connectivity parameters exist.
     */
    public static final class NcDftService implements INcDft {
        public final BdReporter bdReporter;

        public NcDftService(BdReporter bdReporter) {
            this.bdReporter = bdReporter;
        }

        @Override
        public final void reportDft(String scenario, int eventId, String eventMsg) {
            LogUtils.logInfo("Handoff-NcDfxReporter", "reportDft, scenario: " + scenario + ", eventId: " + eventId);
            // The event is built from eventId, the shared BdReporter.context and the message;
            // scenario appears only in the log line.
            HiViewEx.report(HiViewEx.byContent(eventId, BdReporter.context, eventMsg));
        }

        @Override
        public final String getConnectivityDftParam() {
            // An empty result makes getDfxP2pErrorCode return -1 whenever this in-process service
            // is the one in use.
            return "";
        }

        @Override
        public final IBinder asBinder() {
            // No binder exists because the object is called directly in this process.
            return null;
        }
    }

    /**
     * Message payload carrying the three reportDft arguments of one event.
     */
    public static final class NcDfxParaEntity {
        public String scenario;
        public int eventId;
        public String eventMsg;
    }

    /**
     * Runs events one at a time in posting order on the given looper; a message whose obj is not
     * an NcDfxParaEntity is ignored.
     */
    public static final class NcDfxHandler extends Handler {
        public NcDfxHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            Object obj = msg.obj;
            if (obj instanceof NcDfxParaEntity) {
                NcDfxParaEntity ncDfxParaEntity = (NcDfxParaEntity) obj;
                try {
                    if (ncDftService == null) {
                        // Binding completes asynchronously, so right after this call ncDftService
                        // is usually still null and the event takes the queue path below.
                        NcDfxReporter.bindToService();
                    }
                    INcDft service = ncDftService;
                    if (service != null) {
                        LogUtils.logInfo("Handoff-NcDfxReporter", "handleMessage, scenario: " + ncDfxParaEntity.scenario + ", eventId: " + ncDfxParaEntity.eventId + ", eventMsg: " + ncDfxParaEntity.eventMsg);
                        service.reportDft(ncDfxParaEntity.scenario, ncDfxParaEntity.eventId, ncDfxParaEntity.eventMsg);
                    } else {
                        Log.e("Handoff-NcDfxReporter", "handleMessage, iNcDftService is null");
                        // The event is copied into the pending queue and sent by
                        // onServiceConnected once binding completes; if the service connected
                        // in the meantime, it is sent at once instead.
                        NcDfxParaEntity pendingEntity = new NcDfxParaEntity();
                        pendingEntity.scenario = ncDfxParaEntity.scenario;
                        pendingEntity.eventId = ncDfxParaEntity.eventId;
                        pendingEntity.eventMsg = ncDfxParaEntity.eventMsg;
                        synchronized (queueLock) {
                            INcDft current;
                            // Re-read because onServiceConnected may have stored the service since
                            // the unlocked read above; the class lock is the one its write uses.
                            synchronized (NcDfxReporter.class) {
                                current = ncDftService;
                            }
                            if (current != null) {
                                // A RemoteException here reaches the outer catch, so this event is
                                // logged and not retried.
                                current.reportDft(pendingEntity.scenario, pendingEntity.eventId, pendingEntity.eventMsg);
                            } else {
                                pendingQueue.offer(pendingEntity);
                            }
                        }
                        // Retries the bind in case an earlier attempt failed; it returns at once
                        // while serviceBound is true.
                        NcDfxReporter.bindToService();
                    }
                } catch (RemoteException e) {
                    Log.e("Handoff-NcDfxReporter", "handleMessage, RemoteException occurred");
                }
            }
        }
    }

    /**
     * Receives the binding started by bindToService; on connect it publishes the service and then
     * drains pendingQueue, and on disconnect it resets both flags so the next event rebinds.
     */
    public static ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtils.logInfo("Handoff-NcDfxReporter", "service is connected.");
            INcDft service;
            if (binder == null) {
                service = null;
            } else {
                // A binder from the same process returns the implementing object itself; any other
                // binder is wrapped in a Proxy that makes IPC calls.
                IInterface localInterface = binder.queryLocalInterface("com.huawei.ncdft.INcDft");
                if (localInterface != null && localInterface instanceof INcDft) {
                    service = (INcDft) localInterface;
                } else {
                    service = new INcDft.Stub.Proxy(binder);
                }
            }
            // Published before the flush, so from here on NcDfxHandler sends events directly
            // instead of queueing them.
            synchronized (NcDfxReporter.class) {
                ncDftService = service;
            }
            if (service == null) {
                Log.e("Handoff-NcDfxReporter", "onServiceConnected, iNcDftService is null");
                return;
            }
            // Flush the events queued while the service was unavailable
            synchronized (queueLock) {
                while (!pendingQueue.isEmpty()) {
                    NcDfxParaEntity ncDfxParaEntity = (NcDfxParaEntity) pendingQueue.poll();
                    // Returning here leaves any remaining entries in the queue until the next
                    // connection.
                    if (ncDfxParaEntity == null) {
                        Log.e("Handoff-NcDfxReporter", "NcDfxParaEntity is null after poll");
                        return;
                    }
                    try {
                        LogUtils.logInfo("Handoff-NcDfxReporter", "onServiceConnected, scenario: " + ncDfxParaEntity.scenario + ", eventId: " + ncDfxParaEntity.eventId + ", eventMsg: " + ncDfxParaEntity.eventMsg);
                        // A failing event is logged and dropped, and the loop continues with the
                        // next queued one.
                        ncDftService.reportDft(ncDfxParaEntity.scenario, ncDfxParaEntity.eventId, ncDfxParaEntity.eventMsg);
                    } catch (RemoteException e) {
                        Log.e("Handoff-NcDfxReporter", "onServiceConnected, RemoteException occurred");
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo("Handoff-NcDfxReporter", "service is disconnected.");
            synchronized (bindLock) {
                // Clearing this lets the next bindToService call bind again.
                serviceBound = false;
            }
            synchronized (NcDfxReporter.class) {
                ncDftService = null;
            }
        }
    };

    /**
     * Set by setScenario; stays -1 until then, which getScenario reports as unknownScenario.
     */
    public static int scenarioType = -1;
    /**
     * Raw FIFO of NcDfxParaEntity objects, read and written only while holding queueLock.
     */
    public static LinkedList pendingQueue = new LinkedList<>();

    /**
     * Static synchronized, so it shares the class lock with ncDftService writes, and concurrent
     * callers make at most one bindService call while serviceBound is true. Flag 1 is
     * Context.BIND_AUTO_CREATE, which starts the service if needed. A SecurityException leaves
     * serviceBound false, so a later call tries again.
     */
    public static synchronized void bindToService() {
        if (serviceBound) {
            LogUtils.logInfo("Handoff-NcDfxReporter", "bindToService ready.");
            return;
        }
        LogUtils.logInfo("Handoff-NcDfxReporter", "bindToService start.");
        Intent intent = new Intent("com.huawei.ncdft.INcDft");
        intent.setClassName("com.huawei.hiview", "com.huawei.ncdft.NcDftService");
        try {
            serviceBound = OneHopApplication.themeContext.bindService(intent, connection, 1);
        } catch (SecurityException e) {
            Log.e("Handoff-NcDfxReporter", "bindService fail.");
        }
    }

    /**
     * Returns as soon as the message is posted; reporting happens later on the handler's thread
     * with what 0.
     */
    public static void deliverToReportHandler(String scenario, int eventId, String eventMsg) {
        if (reportHandler == null) {
            Log.e("Handoff-NcDfxReporter", "deliverToReportHandler, sReportHandler is null");
            return;
        }
        NcDfxParaEntity ncDfxParaEntity = new NcDfxParaEntity();
        ncDfxParaEntity.scenario = scenario;
        ncDfxParaEntity.eventId = eventId;
        ncDfxParaEntity.eventMsg = eventMsg;
        reportHandler.obtainMessage(0, ncDfxParaEntity).sendToTarget();
    }

    /**
     * Returns -1 when no bound service is present, when the service returns an empty string, or
     * when the JSON lacks any of the three integer fields. When the service is not bound it only
     * starts binding, so a later call may succeed.
     */
    public static int getDfxP2pErrorCode() {
        String connectivityDftParam = "";
        INcDft service = ncDftService;
        if (service != null && serviceBound) {
            try {
                connectivityDftParam = service.getConnectivityDftParam();
                LogUtils.logInfo("Handoff-NcDfxReporter", "get connectivity dft param ,jsonResult = " + connectivityDftParam);
            } catch (RemoteException e) {
                Log.e("Handoff-NcDfxReporter", "get ncDft error code fail");
            }
        } else {
            bindToService();
        }
        int dfxP2pErrorCode = -1;
        if (TextUtils.isEmpty(connectivityDftParam)) {
            return dfxP2pErrorCode;
        }
        try {
            JSONObject jsonObject = new JSONObject(connectivityDftParam);
            int nDeviceRole = jsonObject.getInt("DEVICE_ROLE");
            int nFailStage = jsonObject.getInt("P2P_CONNECT_FAIL_STAGE");
            int nFailReason = jsonObject.getInt("CONNECT_FAIL_REASON");
            // Each field is offset by one and given its own decimal slot. For example, role 1,
            // stage 0 and reason 2 give 3 + 1000 + 200000 = 201003. A reason from -1 to 998 fits
            // below the stage slot.
            dfxP2pErrorCode = nFailReason + 1 + ((nFailStage + 1) * 1000) + ((nDeviceRole + 1) * 10000 * 10);
            String deviceRole = TextHelper.buildFiveParts("deviceRole=", nDeviceRole, ", failStage=", nFailStage, ", failReason=")
            .append(nFailReason).append(", encode=").append(dfxP2pErrorCode).toString();
            LogUtils.logInfo("Handoff-NcDfxReporter", "getDfxP2pErrorCode:" + deviceRole);
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "parse ncdft msg fail");
        }
        return dfxP2pErrorCode;
    }

    /**
     * Only scenarioType 1 and 2 have names; every other value, including the initial -1, gives
     * unknownScenario.
     */
    public static String getScenario() {
        if (scenarioType == 1) {
            return "phone-pc";
        }
        if (scenarioType == 2) {
            return "phone-pad";
        }
        LogUtils.logInfo("Handoff-NcDfxReporter", "getScenario, current dev is not PC and PAD");
        return "unknownScenario";
    }

    /**
     * Event id 1 marks the start of a connection, recording the trigger, the build display string,
     * the app version and the time.
     */
    public static void handleNcDfxBeginEvent(String scenario, String triggerType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("triggerType", triggerType);
            jsonObject.put("EMUIVersion", Build.DISPLAY);
            jsonObject.put("OneHopVersion", EmuiUtils.getAppVersionName(OneHopApplication.themeContext));
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 1, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxBeginEvent, JSONException occurred");
        }
    }

    /**
     * Event id 4 is shared by every connectResult outcome (fail, success, phoneCancel, sinkReject,
     * timeOut, userCancel); only this one adds failProcess and stores failReason under errorCode.
     */
    public static void handleNcDfxConnectFailEvent(String scenario, String failProcess, String failReason) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "fail");
            jsonObject.put("failProcess", failProcess);
            jsonObject.put("errorCode", failReason);
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxConnectFailEvent, JSONException occurred");
        }
    }

    public static void handleNcDfxConnectSuccessEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "success");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxConnectSuccessEvent, JSONException occurred");
        }
    }

    public static void handleNcDfxPhoneCancelEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "phoneCancel");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxUserCancelEvent, JSONException occurred");
        }
    }

    /**
     * Event id 2 is used for dialog events; this variant always names the phone as the dialog
     * device.
     */
    public static void handleNcDfxPhoneDialogEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dialogDevice", "phone");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 2, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxPhoneDialogEvent, JSONException occurred");
        }
    }

    /**
     * Event id 3. A scenario that is neither phone-pc nor a pad scenario gets no confirmDevice
     * key, only the time.
     */
    public static void handleNcDfxSinkConfirmEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            if ("phone-pc".equals(scenario)) {
                jsonObject.put("confirmDevice", "PC");
            }
            if (isPadScenario(scenario)) {
                jsonObject.put("confirmDevice", "PAD");
            }
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 3, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxSinkConfirmEvent, JSONException occurred");
        }
    }

    /**
     * Same device choice as handleNcDfxSinkConfirmEvent, but sent as a dialog event with id 2.
     */
    public static void handleNcDfxSinkDialogEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            if ("phone-pc".equals(scenario)) {
                jsonObject.put("dialogDevice", "PC");
            }
            if (isPadScenario(scenario)) {
                jsonObject.put("dialogDevice", "PAD");
            }
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 2, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxSinkDialogEvent, JSONException occurred");
        }
    }

    public static void handleNcDfxSinkRejectEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "sinkReject");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxTimeOutEvent, JSONException occurred");
        }
    }

    /**
     * Event id 5. moduleName is used as the JSON key, so a moduleName of "time" is overwritten by
     * the timestamp put after it.
     */
    public static void handleNcDfxSubProcessEvent(String scenario, String moduleName, String processName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(moduleName, processName);
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 5, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxSubProcessEvent, JSONException occurred");
        }
    }

    public static void handleNcDfxTimeOutEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "timeOut");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxTimeOutEvent, JSONException occurred");
        }
    }

    public static void handleNcDfxUserCancelEvent(String scenario) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("connectResult", "userCancel");
            jsonObject.put("time", SystemClock.elapsedRealtime());
            deliverToReportHandler(scenario, 4, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("Handoff-NcDfxReporter", "handleNcDfxUserCancelEvent, JSONException occurred");
        }
    }

    /**
     * Any scenario that has a pad at either end counts, including pad-phone and pad-pc;
     * getScenario never produces these two.
     */
    public static boolean isPadScenario(String scenario) {
        return "phone-pad".equals(scenario) || "pad-phone".equals(scenario) || "pad-pc".equals(scenario);
    }

    /**
     * Reverses the getDfxP2pErrorCode encoding. For 201003: deviceRole = 2 - 1 = 1, failStage =
     * 1003 / 1000 - 1 = 0, failReason = 1003 - 1000 - 1 = 2, so the code is valid. It is invalid
     * when it is -1, or when the decoded failReason is -1 (for example 201000), meaning the
     * service supplied no reason.
     */
    public static boolean isErrorCodeInvalid(int errorCode) {
        if (errorCode == -1) {
            String message = TextHelper.concatStringIntString("NcDfxService not available, dfxP2pErrorCode(", errorCode, ") is invalid!");
            Log.w("Handoff-NcDfxReporter", message);
            return true;
        }
        int deviceRole = (errorCode / 100000) - 1;
        int failStage = ((errorCode - (100000 * (deviceRole + 1))) / 1000) - 1;
        int failReason = ((errorCode - (100000 * (deviceRole + 1))) - ((1 + failStage) * 1000)) - 1;
        if (failReason == -1) {
            String message = TextHelper.buildFiveParts("deviceRole=", deviceRole, ", failStage=", failStage, ", failReason=")
            .append(failReason).append(", encode=").append(errorCode).toString();
            Log.w("Handoff-NcDfxReporter", message + " is invalid, use business error code!");
            return true;
        }
        return false;
    }

    /**
     * Groups raw P2P failure codes into categories 0 to 2. -53 falls into the same group as -111,
     * -61, -27 and -25, and any unlisted code is logged and returned as 3.
     */
    public static int parseP2pConnFailReason(int reason) {
        if (reason == -111 || reason == -61 || reason == -27 || reason == -25) {
            return 0;
        }
        if (reason == -60) {
            return 1;
        }
        if (reason == -53) {
            return 0;
        }
        if (reason == -52) {
            return 2;
        }
        String message = TextHelper.concatStringInt("parseP2pConnFailReason, unknown reason: ", reason);
        Log.w("Handoff-NcDfxReporter", message);
        return 3;
    }

    /**
     * Groups pairing failure codes into categories 0 to 2 the same way; any unlisted code,
     * including positive ones, is logged and returned as 3.
     */
    public static int parsePairConnFailReason(int reason) {
        if (reason == -4 || reason == -3) {
            return 1;
        }
        if (reason == -15) {
            return 2;
        }
        if (reason == -308 || reason == -307 || reason == -306 || reason == -305 || reason == -304 || reason == -303 || reason == -301 || reason == -302) {
            return 2;
        }
        if (reason == -106 || reason == -105) {
            return 2;
        }
        if (reason == -103 || reason == -102 || reason == -101 || reason == -100) {
            return 0;
        }
        if (reason == -104) {
            return 1;
        }
        if (reason == -120) {
            return 1;
        }
        String message = TextHelper.concatStringInt("parsePairConnFailReason, unknown reason: ", reason);
        Log.w("Handoff-NcDfxReporter", message);
        return 3;
    }

    /**
     * Type 4 and any unlisted value are logged and become unknownTriggerType.
     */
    public static String parseTriggerType(int triggerType) {
        if (triggerType == 1) {
            return "NFC";
        }
        if (triggerType == 2) {
            return "near";
        }
        if (triggerType == 3) {
            return "QRCode";
        }
        if (triggerType == 5) {
            return "GarneTor";
        }
        String message = TextHelper.concatStringInt("parseTriggerType, unknown detectType: ", triggerType);
        Log.w("Handoff-NcDfxReporter", message);
        return "unknownTriggerType";
    }

    /**
     * getScenario reads back the number stored here; only the converter's results 1 and 2 have a
     * name.
     */
    public static void setScenario(String scenario) {
        scenarioType = DeviceDataUtils.convertToDeviceType(scenario);
    }
}
