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

import util.LogUtils;
import util.WifiP2pHandoffManager;

/**
 * Handoff上报具体实现工具类
 */
public final class HandoffBdReport {
    private static final String TAG = "Handoff-BDReportUtil";

    public static final Object sInstanceLock = new Object();

    public static final Object FALLBACK_LOCK = new Object();

    public static final Object CONNECT_LOCK = new Object();

    public static final Object BT_LOCK = new Object();

    public static final Object ONEHUP_API_LOCK = new Object();

    /**
     * Created lazily by getInstance with double-checked locking. The volatile write makes the
     * finished object visible to threads that skip the lock.
     */
    public static volatile WifiP2pChannelEntry sInstance;

    public static volatile PcLogic sInstanceFallback;

    /**
     * This is the current connection attempt, read and replaced under CONNECT_LOCK. The report
     * methods set it to null after sending, so each attempt is reported at most once.
     */
    public static volatile ConnectionDfxEntry connectionDfxEntry;

    /**
     * Guarded by BT_LOCK. It is cleared once its unpair event has been reported.
     */
    public static ConnectRecord connectBt;

    public static volatile OnehopApiRecord onehopApiRecord;

    /**
     * Set when a fresh entry is created and cleared after each final report. The report methods do
     * nothing while it is false, even if an entry exists.
     */
    public static boolean isCompleteBtPair;

    /**
     * Nothing in this class clears it, so reportConnectionType sends its pair result at most once
     * while it stays set.
     */
    public static boolean isChannelTypeFlag;

    public static PairResultEntry connectEntry;

    /**
     * Starts a pair attempt. An existing entry with connectMode 1 is kept instead of replaced, so
     * timings already recorded for that connection survive; only the pending timeout code and
     * cancelFlag are reset.
     */
    public static ConnectionDfxEntry createPairConnectionEntry() {
        LogUtils.logInfo(TAG, "createPairConnectionDfxEntry.");
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || connectionDfxEntry.connectMode != 1) {
                return HandoffBdReport.createConnectionDfxEntry();
            } else {
                LogUtils.logInfo(TAG, "createConnectionDfxEntry: already has pc back-conn");
                if (sInstanceFallback != null) {
                    sInstanceFallback.clearTimeoutErrorCode();
                }
                connectionDfxEntry.cancelFlag = 0;
                return connectionDfxEntry;
            }
        }
    }

    /**
     * Always replaces the current entry and sets isCompleteBtPair. It takes no lock itself;
     * createPairConnectionEntry calls it while holding CONNECT_LOCK.
     */
    public static ConnectionDfxEntry createConnectionDfxEntry() {
        if (sInstanceFallback != null) {
            sInstanceFallback.clearTimeoutErrorCode();
        }
        connectionDfxEntry = new ConnectionDfxEntry();
        connectionDfxEntry.connectStartTime = System.currentTimeMillis();
        isCompleteBtPair = true;
        return connectionDfxEntry;
    }

    /**
     * Replaces any record in progress. The begin stamp lets reportContinuityApiEvent fill in the
     * end time.
     */
    public static OnehopApiRecord createContinuityApiEntry() {
        LogUtils.logInfo(TAG, "createOnehopKitApiEntry.");
        synchronized (ONEHUP_API_LOCK) {
            onehopApiRecord = new OnehopApiRecord();
            onehopApiRecord.e2eTimeBegin = System.currentTimeMillis();
            return onehopApiRecord;
        }
    }

    /**
     * Never returns null. An entry created here has no connectStartTime and does not set
     * isCompleteBtPair, so the report methods still skip it.
     */
    public static ConnectionDfxEntry getConnectionDfxEntry() {
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null) {
                connectionDfxEntry = new ConnectionDfxEntry();
            }
            return connectionDfxEntry;
        }
    }

    public static OnehopApiRecord getOnehopApiEntry() {
        synchronized (ONEHUP_API_LOCK) {
            if (onehopApiRecord == null) {
                onehopApiRecord = new OnehopApiRecord();
            }
            return onehopApiRecord;
        }
    }

    public static WifiP2pChannelEntry getInstance() {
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
     * Requires connectionDfxEntry to be non-null. For userOperation 1, dataMode combines direction
     * with connectMode: incoming/0 gives 0, incoming/1 gives 1, outgoing/0 gives 2, outgoing/1
     * gives 3. Any other connectMode leaves dataMode unchanged. For userOperation 2 the value is 4
     * or 5, depending on whether the peer is an auth device.
     */
    public static void fillConnectionScene() {
        if (connectionDfxEntry.userOperation == 1) {
            boolean connectIncoming = ConnDfxUtil.getInstance().connectIncoming;
            int connectMode = connectionDfxEntry.connectMode;
            if (connectIncoming && connectMode == 0) {
                connectionDfxEntry.dataMode = 0;
            } else if (!connectIncoming && connectMode == 0) {
                connectionDfxEntry.dataMode = 2;
            } else if (connectIncoming && connectMode == 1) {
                connectionDfxEntry.dataMode = 1;
            } else if (!connectIncoming && connectMode == 1) {
                connectionDfxEntry.dataMode = 3;
            } else {
                LogUtils.logInfo(TAG, "unknown PC collaboration scene type");
            }
        }
        if (connectionDfxEntry.userOperation == 2) {
            if (TrustCirclePadAdapter.getInstance().isAuthDevice()) {
                connectionDfxEntry.dataMode = 4;
            } else {
                connectionDfxEntry.dataMode = 5;
            }
        }
    }

    public static void fillWifiChannelInfo() {
        final ContextThemeWrapper context = OneHopApplication.themeContext;
        final int apChannel = WifiUtils.getWifiFrequency(context);
        TextHelper.logDebugBuilderInt(
                TextHelper.buildStringIntString("apWifiChannel :", apChannel,
                        " ," + "p2pWifiChannel: "), connectionDfxEntry.p2pChannel, TAG);

        // Load and RSSI are only filled when the AP value equals p2pChannel. Otherwise both keep
        // their -1 default.
        if (apChannel == connectionDfxEntry.p2pChannel) {
            WifiInfo connectionInfo = WifiUtils.getConnectionInfo(context);
            connectionDfxEntry.channelLoad = connectionInfo == null ? -1
                    : WifiUtils.getChannelLoad(connectionInfo);
            WifiInfo rssiInfo = WifiUtils.getConnectionInfo(context);
            connectionDfxEntry.rssi = rssiInfo != null ? rssiInfo.getRssi() : -1;
        }
    }

    /**
     * Reads link info through a reflective method handle. A reflection failure, or a result that
     * is not a WifiInfo, leaves channelLoad and rssi untouched. Needs a non-null
     * connectionDfxEntry.
     */
    public static void fillP2pLinkedInfo() {
        WifiInfo info = null;
        try {
            Object linkedInfo = WifiP2pHandoffManager.getLinkedInfoMethod.invoke(
                    WifiP2pHandoffManager.wifiManager);
            LogUtils.logInfo("HandoffP2pMgr", "getP2pLinkedInfo : " + linkedInfo);
            if (linkedInfo instanceof WifiInfo) {
                info = (WifiInfo) linkedInfo;
            }
        } catch (ReflectiveOperationException exception) {
            Log.e("HandoffP2pMgr", "Exception occurred when getP2pLinkedInfo.");
        }
        if (info != null) {
            connectionDfxEntry.channelLoad = WifiUtils.getChannelLoad(info);
            connectionDfxEntry.rssi = info.getRssi();
        }
    }

    /**
     * States 2 and 3 are reported as cancellations on top of the normal statistics. So is an
     * unmapped pair reason whose converted code is 0, which setFailReasonText writes as
     * "PAIR_FAILED_REASON 0".
     */
    public static void submitIfFailed() {
        if (connectionDfxEntry.connectState == 2 || connectionDfxEntry.connectState == 3
                || connectionDfxEntry.failSummary.equals("PAIR_FAILED_REASON 0")) {
            ConnectionInfo.reportCancel(connectionDfxEntry);
        }
    }

    /**
     * A stage of -1 records the error code but keeps the record pending. finishBizEventWithTime
     * later reports and clears it.
     */
    public static void finishBizEvent(int stage) {
        synchronized (BT_LOCK) {
            if (connectBt != null) {
                connectBt.errorCode = stage;
                connectBt.reason = 0;
                if (connectBt.stage != -1) {
                    HandoffHiAnalytics.getInstance().reportUnpair(connectBt);
                    connectBt = null;
                }
            }
        }
    }

    /**
     * Like the report methods below, this does nothing unless an entry exists and isCompleteBtPair
     * is set. It clears both at the end, so one attempt yields one report.
     */
    public static void reportConnectionAuthPairFail(int failReason, boolean isCancel) {
        LogUtils.logInfo(TAG, "reportConnectionAuthPairFail, failReason: " + failReason
                + ", isUserCancel: " + isCancel);
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            // Leaving both auth stamps at 0 makes calcDuration return 0. An end stamp without a
            // start would give -1.
            if (connectionDfxEntry.authStartTime != 0) {
                connectionDfxEntry.authEndTime = System.currentTimeMillis();
            }
            connectionDfxEntry.authReason = 0;
            connectionDfxEntry.setFailReason(failReason, 0);
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = isCancel ? 2 : 0;
            connectionDfxEntry.failType = 0;
            connectionDfxEntry.failCode = failReason;
            // dataMode must be filled before submitIfFailed and the statistics reports read the
            // entry.
            fillConnectionScene();
            submitIfFailed();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.BT_PAIR_FAILED, connectionDfxEntry);
            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "AUTH", "end");
            // The leading digit of the fail code marks the stage: 0 for AUTH and BR, 1 for P2P, 2
            // for MSDP+HiSight.
            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "AUTH",
                    "0" + NcDfxReporter.parsePairConnFailReason(failReason));

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    // Confirm BT pair failed
    public static void reportShareScreenBtPairFail(int failReason, boolean isCancel) {
        // Unlike the auth variant, a cancel sets authReason to 2. submitIfFailed is not called
        // here, so no cancellation report is sent.
        TextHelper.logDebugStringInt("reportShareScreenBTPairFail : ", failReason, TAG);
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            connectionDfxEntry.authReason = isCancel ? 2 : 0;
            connectionDfxEntry.setFailReason(failReason, 0);
            connectionDfxEntry.pairEndTime = System.currentTimeMillis();
            connectionDfxEntry.p2pEndTime = System.currentTimeMillis();
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = isCancel ? 2 : 0;
            connectionDfxEntry.failType = 0;
            connectionDfxEntry.failCode = failReason;
            fillConnectionScene();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.BT_PAIR_FAILED, connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "BR", "end");
            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "BR",
                    "0" + NcDfxReporter.parsePairConnFailReason(failReason));

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void reportConnectionE2eFail(FailInfo.FailType failType,
        int failReason, int connectState) {
        LogUtils.logInfo(TAG, "reportConnectionE2eFail.");
        // Unmapped fail types are named "UnknownFail". The caller picks connectState, so a value
        // of 2 or 3 also triggers the cancellation report. No multi-screen or NcDfx events are
        // sent on this path.
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = connectState;
            connectionDfxEntry.setFailReasonText(
                    FailInfo.FAIL_NAMES.getOrDefault(failType, "UnknownFail"),
                failReason);
            connectionDfxEntry.failType = failType.getId();
            connectionDfxEntry.failCode = failReason;
            fillConnectionScene();
            submitIfFailed();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void reportConnectionMsdpFail(int msdpReason) {
        TextHelper.logDebugStringInt("reportConnectionMsdpFail : ", msdpReason, TAG);
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            connectionDfxEntry.connectResult = 0;
            connectionDfxEntry.setMsdpFailReason(msdpReason);
            connectionDfxEntry.msdpFailTime = System.currentTimeMillis();
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = 0;
            connectionDfxEntry.failType = 2;
            connectionDfxEntry.failCode = msdpReason;
            fillConnectionScene();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.COLLABORATION_FAILED, connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "MSDP+HiSight", "end");
            final String scenario = NcDfxReporter.getScenario();
            // 0-2 are known MSDP reasons, everything else is reported as 3
            int parsedReason;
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
            // Example: msdpReason 1 gives "21", while 9 is logged and gives "23".
            NcDfxReporter.handleNcDfxConnectFailEvent(scenario,
                    "MSDP+HiSight",
                    "2" + parsedReason);

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void reportConnectionP2pFail(int p2pReason) {
        TextHelper.logDebugStringInt("reportConnectionP2pFail : ", p2pReason, TAG);
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            // Channel info is sampled first so the reports below see channelLoad and rssi.
            fillWifiChannelInfo();
            connectionDfxEntry.p2pReason = 0;
            connectionDfxEntry.setP2pFailReason(p2pReason);
            connectionDfxEntry.dataEndTime = System.currentTimeMillis();
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = 0;
            connectionDfxEntry.failType = 1;
            connectionDfxEntry.failCode = p2pReason;
            fillConnectionScene();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.P2P_CONNECT_FAILED, connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            // Here the fail event goes out before the sub-process end, the reverse of the other
            // failure paths.
            NcDfxReporter.handleNcDfxConnectFailEvent(NcDfxReporter.getScenario(),
                    "P2P",
                    "1" + NcDfxReporter.parseP2pConnFailReason(p2pReason));
            NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(),
                    "P2P", "end");

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void reportConnectionSuccess() {
        LogUtils.logInfo(TAG, "reportConnectionSuccess.");
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            ConnectionInfo.reportSuccess(connectionDfxEntry);
            connectionDfxEntry.connectResult = 1;
            // On success msdpFailTime acts as the end stamp that getProjectionCostTime measures
            // from negotiateStartTime, so it is filled only if no MSDP failure set it.
            if (connectionDfxEntry.msdpFailTime == 0) {
                connectionDfxEntry.msdpFailTime = System.currentTimeMillis();
            }
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = 1;
            fillConnectionScene();

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.SUCCESS_RATE_STATICS, connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            // 流程结束业务事件
            NcDfxReporter.handleNcDfxConnectSuccessEvent(NcDfxReporter.getScenario());

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void reportContinuityApiEvent(OnehopApiRecord entry) {
        LogUtils.logInfo(TAG, "reportContinuityApiEvent.");
        // entry must be non-null. The shared record is cleared even when entry is a different
        // object.
        synchronized (ONEHUP_API_LOCK) {
            if (entry.e2eTimeBegin != 0) {
                entry.e2eTimeEnd = System.currentTimeMillis();
            }
            HandoffHiAnalytics.getInstance().reportOnehopApi(entry);
            onehopApiRecord = null;
        }
    }

    public static void reportConnectionType(int state) {
        synchronized (CONNECT_LOCK) {
            // Does not check isCompleteBtPair. Any existing entry is enough.
            if (connectionDfxEntry != null && !isChannelTypeFlag) {
                connectionDfxEntry.resultCode = 0;
                connectionDfxEntry.authResult = state;
                HandoffHiAnalytics.getInstance().reportPairResult(connectionDfxEntry);
                isChannelTypeFlag = true;
            }
        }
    }

    public static void postBizEvent(int type) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.type = type;
        HandoffHiAnalytics.getInstance().reportProjectionUi(eventMessage);
    }

    /**
     * Type 4 moves the code onto its own offset in convertErrorCode. This path does not fill the
     * scene, check for cancellation or send NcDfx events.
     */
    public static void reportSyraTecChannelFail(int state) {
        TextHelper.logDebugStringInt("reportSyraTecChannelFail : ", state, TAG);
        synchronized (CONNECT_LOCK) {
            if (connectionDfxEntry == null || !isCompleteBtPair) {
                return;
            }
            connectionDfxEntry.channelResult = 0;
            connectionDfxEntry.channelFailTime = System.currentTimeMillis();
            connectionDfxEntry.channelFailCode = state;
            connectionDfxEntry.authReason = 0;
            connectionDfxEntry.setFailReason(state, 4);
            connectionDfxEntry.reportTime = System.currentTimeMillis();
            connectionDfxEntry.connectState = 0;
            connectionDfxEntry.failType = 4;
            connectionDfxEntry.failCode = state;

            HandoffHiAnalytics.getInstance().reportConnectionStatistics(connectionDfxEntry);

            // Multi-screen collaboration event
            DfxReporter.getInstance().reportMultiScreenCollaborationEvent(
                    MultiScreenCollaborationEventType.P2P_CONNECT_FAILED, connectionDfxEntry);

            HandoffHiAnalytics.getInstance().reportConnectionDefault(connectionDfxEntry);

            connectionDfxEntry = null;
            isCompleteBtPair = false;
        }
    }

    public static void finishBizEventWithTime(int stage, long timeMillis) {
        synchronized (BT_LOCK) {
            // Always reports and clears a pending record. Error code 102 gives reason 1 and 101
            // gives 0; any other code keeps the reason set earlier.
            if (connectBt != null) {
                connectBt.endTime = timeMillis;
                connectBt.stage = stage;
                if (connectBt.errorCode == 102) {
                    connectBt.reason = 1;
                } else if (connectBt.errorCode == 101) {
                    connectBt.reason = 0;
                } else {
                    Log.e(TAG, "report event business type : " + connectBt.errorCode);
                }
                HandoffHiAnalytics.getInstance().reportUnpair(connectBt);
                connectBt = null;
            }
        }
    }

    public static void setRemotePackage(String str) {
        // The package name is fixed whatever the argument is; the argument is only stored through
        // hashSha256. Each getConnectionDfxEntry call may create an entry, and that does not set
        // isCompleteBtPair.
        getConnectionDfxEntry().remotePackageName = "com.huawei.pcassistant.pcphone";
        getConnectionDfxEntry().remoteDeviceId = CollaborationUtils.hashSha256(str);
    }
}
