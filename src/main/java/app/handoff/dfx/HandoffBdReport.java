/*
 * Keeps the process-wide telemetry records for the connection flow as static state and sends them
 * to BdReporter, DfxReporter and NcDfxReporter. An attempt starts in createConnectionEntry or
 * createPairConnectionEntry, which set connectionActive. Other code then fills the shared
 * ConnectionDfxEntry through getConnectionEntry, and finally a report method stamps reportTime,
 * writes the outcome fields, sends the entry and drops it. Each connection report method checks
 * connectionActive under connectionLock and clears it along with the entry, so the first outcome
 * reported wins and later calls return early. The business record, the API record and the
 * WifiP2pChannelEntry singleton each use their own lock.
 */
package app.handoff.dfx;

import app.callback.WifiUtils;
import app.handoff2.TextHelper;
import app.onehop.handoff.ConnDfxUtil;
import app.onehop2.OnehopApiRecord;
import android.net.wifi.WifiInfo;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.MultiScreenCollaborationEventType;
import com.huawei.pcassistant.common.OneHopApplication;

import event.EventMessage;
import handoff.dfx.DfxReporter;
import handoff.trustcircle.TrustCirclePadAdapter;
import handoff5.PcLogic;
import report.PairResultEntry;
import report.WifiConnInfo;

import util.LogUtils;
import util.WifiP2pHandoffManager;

/**
 * Handoff上报具体实现工具类
 */
public final class HandoffBdReport {
    private static final String TAG = "Handoff-BDReportUtil";

    /**
     * Guards only the lazy creation of sInstance in getInstance.
     */
    public static final Object sInstanceLock = new Object();

    public static final Object fallbackLock = new Object();

    public static final Object connectionLock = new Object();

    public static final Object bizLock = new Object();

    /**
     * Guards creation, replacement and clearing of onehopApiRecord.
     */
    public static final Object ONEHUP_API_LOCK = new Object();

    public static volatile WifiP2pChannelEntry sInstance;

    /**
     * When set, its timeout error code is cleared each time a connection entry is created or
     * reused.
     */
    public static volatile PcLogic pcLogic;

    /**
     * This is the current connection attempt, read and replaced under connectionLock. The report
     * methods set it to null after sending, so each attempt is reported at most once.
     */
    public static volatile ConnectionDfxEntry connectionEntry;

    /**
     * Guarded by bizLock. It is cleared once its unpair event has been reported.
     */
    public static ConnectRecord bizEntry;

    public static volatile OnehopApiRecord onehopApiRecord;

    /**
     * Only createConnectionEntry sets this; each connection report method except
     * reportConnectionType clears it after sending.
     */
    public static boolean connectionActive;

    /**
     * reportConnectionType sets this after its first report; this class never clears it.
     */
    public static boolean isChannelTypeFlag;

    public static PairResultEntry reporter;

    /**
     * Created in getWifiConnInfo, which synchronizes on the class object rather than on one of the
     * lock objects above.
     */
    public static WifiConnInfo wifiConnInfo;

    /**
     * Set by the PC handler once a cast screen command has arrived.
     */
    public static boolean receivedCastCmd;

    public static ConnectionDfxEntry createPairConnectionEntry() {
        LogUtils.logInfo(TAG, "createPairConnectionDfxEntry.");
        synchronized (connectionLock) {
            // An entry whose connectMode is 1 is kept so the fields already recorded on it
            // survive; only its cancelFlag is reset for the new pair attempt.
            if (connectionEntry == null || connectionEntry.connectMode != 1) {
                return HandoffBdReport.createConnectionEntry();
            } else {
                LogUtils.logInfo(TAG, "createConnectionEntry: already has pc back-conn");
                if (pcLogic != null) {
                    pcLogic.clearTimeoutErrorCode();
                }
                connectionEntry.cancelFlag = 0;
                return connectionEntry;
            }
        }
    }

    /**
     * Always replaces the current entry and sets connectionActive. It takes no lock itself;
     * createPairConnectionEntry calls it while holding connectionLock.
     */
    public static ConnectionDfxEntry createConnectionEntry() {
        if (pcLogic != null) {
            pcLogic.clearTimeoutErrorCode();
        }
        connectionEntry = new ConnectionDfxEntry();
        // This is the start of getTotalCostTime's end-to-end span, and it is stamped only here.
        connectionEntry.connectStartTime = System.currentTimeMillis();
        connectionActive = true;
        return connectionEntry;
    }

    public static OnehopApiRecord createContinuityApiEntry() {
        LogUtils.logInfo(TAG, "createOnehopKitApiEntry.");
        synchronized (ONEHUP_API_LOCK) {
            // Replaces any record that has not been reported; e2eTimeBegin lets
            // reportContinuityApiEvent stamp an end time.
            onehopApiRecord = new OnehopApiRecord();
            onehopApiRecord.e2eTimeBegin = System.currentTimeMillis();
            return onehopApiRecord;
        }
    }

    /**
     * Never returns null. An entry created here has no connectStartTime and does not set
     * connectionActive, so the report methods still skip it.
     */
    public static ConnectionDfxEntry getConnectionEntry() {
        synchronized (connectionLock) {
            // An entry made here lets setters write fields before an attempt starts, but it stays
            // unreported until createConnectionEntry replaces it or createPairConnectionEntry
            // finds it.
            if (connectionEntry == null) {
                connectionEntry = new ConnectionDfxEntry();
            }
            return connectionEntry;
        }
    }

    /**
     * Never returns null; created on first use and kept for the process.
     */
    public static synchronized WifiConnInfo getWifiConnInfo() {
        if (wifiConnInfo == null) {
            wifiConnInfo = new WifiConnInfo();
        }
        return wifiConnInfo;
    }

    public static OnehopApiRecord getContinuityApiEntry() {
        synchronized (ONEHUP_API_LOCK) {
            if (onehopApiRecord == null) {
                onehopApiRecord = new OnehopApiRecord();
            }
            return onehopApiRecord;
        }
    }

    public static WifiP2pChannelEntry getInstance() {
        // The field is volatile, which makes the unlocked first check see a fully constructed
        // instance; the second check stops two threads from both creating one.
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new WifiP2pChannelEntry();
                }
            }
        }
        return sInstance;
    }

    /**
     * Requires connectionEntry to be non-null. For userOperation 1, dataMode combines direction
     * with connectMode: incoming/0 gives 0, incoming/1 gives 1, outgoing/0 gives 2, outgoing/1
     * gives 3. Any other connectMode leaves dataMode unchanged. For userOperation 2 the value is 4
     * or 5, depending on whether the peer is an auth device.
     */
    public static void fillConnectionScene() {
        if (connectionEntry.userOperation == 1) {
            // The direction is read from the ConnDfxUtil singleton at call time, not stored on the
            // entry.
            boolean connectIncoming = ConnDfxUtil.getInstance().connectIncoming;
            int connectMode = connectionEntry.connectMode;
            if (connectIncoming && connectMode == 0) {
                connectionEntry.dataMode = 0;
            } else if (!connectIncoming && connectMode == 0) {
                connectionEntry.dataMode = 2;
            } else if (connectIncoming && connectMode == 1) {
                connectionEntry.dataMode = 1;
            } else if (!connectIncoming && connectMode == 1) {
                connectionEntry.dataMode = 3;
            } else {
                LogUtils.logInfo(TAG, "unknown PC collaboration scene type");
            }
        }
        if (connectionEntry.userOperation == 2) {
            if (TrustCirclePadAdapter.getInstance().isAuthDevice()) {
                connectionEntry.dataMode = 4;
            } else {
                connectionEntry.dataMode = 5;
            }
        }
    }

    public static void fillWifiChannelInfo() {
        final ContextThemeWrapper context = OneHopApplication.themeContext;
        final int apChannel = WifiUtils.getWifiFrequency(context);
        TextHelper.logDebugBuilderInt(
                TextHelper.buildStringIntString("apWifiChannel :", apChannel,
                        " ," + "p2pWifiChannel: "), connectionEntry.p2pChannel, TAG);

        // Load and RSSI are recorded only when the AP frequency equals p2pChannel; otherwise
        // channelLoad and rssi keep their earlier values, which are -1 on a new entry.
        if (apChannel == connectionEntry.p2pChannel) {
            WifiInfo connectionInfo = WifiUtils.getConnectionInfo(context);
            connectionEntry.channelLoad = connectionInfo == null ? -1
                    : WifiUtils.getChannelLoad(connectionInfo);
            WifiInfo rssiInfo = WifiUtils.getConnectionInfo(context);
            connectionEntry.rssi = rssiInfo != null ? rssiInfo.getRssi() : -1;
        }
    }

    /**
     * Reads link info through a reflective method handle. A reflection failure, or a result that
     * is not a WifiInfo, leaves channelLoad and rssi untouched. Needs a non-null
     * connectionEntry.
     */
    public static void fillP2pLinkedInfo() {
        WifiInfo info = null;
        try {
            Object linkedInfo = WifiP2pHandoffManager.linkedInfoMethod.invoke(
                    WifiP2pHandoffManager.wifiP2pCommonExClass);
            LogUtils.logInfo("HandoffP2pMgr", "getP2pLinkedInfo : " + linkedInfo);
            if (linkedInfo instanceof WifiInfo) {
                info = (WifiInfo) linkedInfo;
            }
        } catch (ReflectiveOperationException exception) {
            Log.e("HandoffP2pMgr", "Exception occurred when getP2pLinkedInfo.");
        }
        if (info != null) {
            connectionEntry.channelLoad = WifiUtils.getChannelLoad(info);
            connectionEntry.rssi = info.getRssi();
        }
    }

    public static void submitIfFailed() {
        // Sends a cancel through ConnectionInfo for states 2 or 3, or when setFailReason recorded
        // code 0. Only the auth-pair and E2E fail paths call this, after fillConnectionScene.
        if (connectionEntry.connectState == 2 || connectionEntry.connectState == 3
                || connectionEntry.failSummary.equals("PAIR_FAILED_REASON 0")) {
            ConnectionInfo.reportCancel(connectionEntry);
        }
    }

    public static void finishBizEvent(int stage) {
        synchronized (bizLock) {
            if (bizEntry != null) {
                bizEntry.errorCode = stage;
                bizEntry.reason = 0;
                // A record whose stage is still -1 is neither reported nor cleared, even though
                // errorCode and reason have already been overwritten.
                if (bizEntry.stage != -1) {
                    BdReporter.getInstance().reportUnpair(bizEntry);
                    bizEntry = null;
                }
            }
        }
    }

    /**
     * Like the report methods below, this does nothing unless an entry exists and connectionActive
     * is set. It clears both at the end, so one attempt yields one report.
     */
    public static void reportConnectionAuthPairFail(int failReason, boolean isCancel) {
        LogUtils.logInfo(TAG, "reportConnectionAuthPairFail, failReason: " + failReason
                + ", isUserCancel: " + isCancel);
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            // The end time is stamped only if auth started, so getAuthCostTime sees (0, 0) and
            // gives 0 instead of -1.
            if (connectionEntry.authStartTime != 0) {
                connectionEntry.authEndTime = System.currentTimeMillis();
            }
            connectionEntry.authReason = 0;
            connectionEntry.setFailReason(failReason, 0);
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = isCancel ? 2 : 0;
            connectionEntry.failType = 0;
            connectionEntry.failCode = failReason;
            // The scene is filled before any reporter runs so that dataMode is included in every
            // report.
            fillConnectionScene();
            submitIfFailed();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.BT_PAIR_FAILED, connectionEntry);
            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "AUTH", "end");
            // The fail-event code is a stage digit followed by the parsed reason: 0 for auth and
            // BR, 1 for P2P, 2 for MSDP.
            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "AUTH",
                    "0" + NcDfxReporter.parsePairConnFailReason(failReason));

            // Clearing both fields ends the attempt, so any later report method returns at its
            // guard.
            connectionEntry = null;
            connectionActive = false;
        }
    }

    // Confirm BT pair failed
    public static void reportShareScreenBtPairFail(int failReason, boolean isCancel) {
        TextHelper.logDebugStringInt("reportShareScreenBTPairFail : ", failReason, TAG);
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            connectionEntry.authReason = isCancel ? 2 : 0;
            connectionEntry.setFailReason(failReason, 0);
            // Stamping both end times closes the negotiate and pair spans at the moment of
            // failure.
            connectionEntry.pairEndTime = System.currentTimeMillis();
            connectionEntry.p2pEndTime = System.currentTimeMillis();
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = isCancel ? 2 : 0;
            connectionEntry.failType = 0;
            connectionEntry.failCode = failReason;
            fillConnectionScene();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.BT_PAIR_FAILED, connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "BR", "end");
            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "BR",
                    "0" + NcDfxReporter.parsePairConnFailReason(failReason));

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void reportConnectionE2eFail(FailInfo.FailType failType,
        int failReason, int connectState) {
        LogUtils.logInfo(TAG, "reportConnectionE2eFail.");
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = connectState;
            // The name comes from FailInfo.failNames, or UnknownFail when the type has no entry.
            // This path sends no DfxReporter or NcDfxReporter events.
            connectionEntry.setFailReasonText(
                    FailInfo.failNames.getOrDefault(failType, "UnknownFail"),
                failReason);
            connectionEntry.failType = failType.getId();
            connectionEntry.failCode = failReason;
            fillConnectionScene();
            submitIfFailed();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void reportConnectionMsdpFail(int msdpReason) {
        TextHelper.logDebugStringInt("reportConnectionMsdpFail : ", msdpReason, TAG);
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            connectionEntry.connectResult = 0;
            connectionEntry.setMsdpFailReason(msdpReason);
            // getProjectionCostTime uses this stamp as its end point when projectionCostTime is
            // still 0.
            connectionEntry.msdpFailTime = System.currentTimeMillis();
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = 0;
            connectionEntry.failType = 2;
            connectionEntry.failCode = msdpReason;
            fillConnectionScene();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.COLLABORATION_FAILED, connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "MSDP+HiSight", "end");
            final String scenario = NcDfxReporter.getScenario();
            // 0-2 are known MSDP reasons, everything else is reported as 3
            int parsedReason;
            // For example, reason 7 is sent as 23 and reason 1 as 21.
            if (msdpReason == 0) {
                parsedReason = 0;
            } else if (msdpReason == 1) {
                parsedReason = 1;
            } else if (msdpReason == 2) {
                parsedReason = 2;
            } else {
                Log.w("Handoff-NcDfxReporter", "parseMsdpFailReason, unknown reason: " + msdpReason);
                parsedReason = 3;
            }
            NcDfxReporter.handleNcDfxConnectFailEvent(scenario,
                    "MSDP+HiSight",
                    "2" + parsedReason);

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void reportConnectionP2pFail(int p2pReason) {
        TextHelper.logDebugStringInt("reportConnectionP2pFail : ", p2pReason, TAG);
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            // Wi-Fi channel data is filled first so that it is part of the entry when it is sent.
            fillWifiChannelInfo();
            connectionEntry.p2pReason = 0;
            connectionEntry.setP2pFailReason(p2pReason);
            connectionEntry.dataEndTime = System.currentTimeMillis();
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = 0;
            connectionEntry.failType = 1;
            connectionEntry.failCode = p2pReason;
            fillConnectionScene();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.P2P_CONNECT_FAILED, connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "P2P",
                    "1" + NcDfxReporter.parseP2pConnFailReason(p2pReason));
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "P2P", "end");

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void reportConnectionSuccess() {
        LogUtils.logInfo(TAG, "reportConnectionSuccess.");
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            // The ConnectionInfo success report runs before connectResult and connectState are set
            // to their success values.
            ConnectionInfo.reportSuccess(connectionEntry);
            connectionEntry.connectResult = 1;
            // An earlier MSDP stamp is kept; otherwise the success time closes the projection
            // fallback span.
            if (connectionEntry.msdpFailTime == 0) {
                connectionEntry.msdpFailTime = System.currentTimeMillis();
            }
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = 1;
            fillConnectionScene();

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.SUCCESS_RATE_STATICS, connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxConnectSuccessEvent(NcDfxReporter.getScenario());

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void reportContinuityApiEvent(OnehopApiRecord entry) {
        LogUtils.logInfo(TAG, "reportContinuityApiEvent.");
        synchronized (ONEHUP_API_LOCK) {
            // Without a begin stamp, for example a record made by getContinuityApiEntry,
            // e2eTimeEnd stays unset. The entry must be non-null.
            if (entry.e2eTimeBegin != 0) {
                entry.e2eTimeEnd = System.currentTimeMillis();
            }
            BdReporter.getInstance().reportContinuityApi(entry);
            // The shared record is cleared even when the entry passed in is a different object.
            onehopApiRecord = null;
        }
    }

    public static void reportConnectionType(int state) {
        synchronized (connectionLock) {
            // Does not check connectionActive. Any existing entry is enough.
            if (connectionEntry != null && !isChannelTypeFlag) {
                connectionEntry.resultCode = 0;
                connectionEntry.authResult = state;
                BdReporter.getInstance().reportPair(connectionEntry);
                isChannelTypeFlag = true;
            }
        }
    }

    /**
     * Takes no lock and does not touch the connection or business records.
     */
    public static void postBizEvent(int type) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.type = type;
        BdReporter.getInstance().reportProjectionUi(eventMessage);
    }

    public static void reportSyraTecChannelFail(int state) {
        TextHelper.logDebugStringInt("reportSyraTecChannelFail : ", state, TAG);
        synchronized (connectionLock) {
            if (connectionEntry == null || !connectionActive) {
                return;
            }
            connectionEntry.channelResult = 0;
            connectionEntry.channelFailTime = System.currentTimeMillis();
            connectionEntry.channelFailCode = state;
            connectionEntry.authReason = 0;
            // Type 4 makes convertErrorCode use the slot-26 base. This path does not fill the
            // scene or send NcDfxReporter events.
            connectionEntry.setFailReason(state, 4);
            connectionEntry.reportTime = System.currentTimeMillis();
            connectionEntry.connectState = 0;
            connectionEntry.failType = 4;
            connectionEntry.failCode = state;

            BdReporter.getInstance().reportMultiScreenCollaboration(connectionEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.P2P_CONNECT_FAILED, connectionEntry);

            BdReporter.getInstance().reportConnectionDefault(connectionEntry);

            connectionEntry = null;
            connectionActive = false;
        }
    }

    public static void finishBizEventWithTime(int stage, long timeMillis) {
        synchronized (bizLock) {
            if (bizEntry != null) {
                bizEntry.endTime = timeMillis;
                bizEntry.stage = stage;
                // Error code 102 gives reason 1 and 101 gives reason 0; any other code is logged
                // and leaves reason as it was.
                if (bizEntry.errorCode == 102) {
                    bizEntry.reason = 1;
                } else if (bizEntry.errorCode == 101) {
                    bizEntry.reason = 0;
                } else {
                    Log.e(TAG, "report event business type : " + bizEntry.errorCode);
                }
                // Unlike finishBizEvent, this always reports and clears the record, whatever its
                // stage was.
                BdReporter.getInstance().reportUnpair(bizEntry);
                bizEntry = null;
            }
        }
    }

    public static void setRemotePackage(String str) {
        // The package name is fixed whatever the argument is; the argument is only stored through
        // hashSha256. Each getConnectionEntry call may create an entry, and that does not set
        // connectionActive.
        getConnectionEntry().remotePackageName = "com.huawei.pcassistant.pcphone";
        getConnectionEntry().remoteDeviceId = CollaborationUtils.hashSha256(str);
    }
}
