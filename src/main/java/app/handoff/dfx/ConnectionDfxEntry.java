/*
 * Collects the timestamps, result codes, trace ids and device details of one connection attempt,
 * and turns them into durations and failure summaries. Callers fill the public fields or the
 * setters as each stage runs. The duration getters then read pairs of those timestamps through
 * calcDuration, which returns 0 for an unset pair and -1 for an inconsistent one. The fail-reason
 * setters turn raw module error codes into subsystem-offset codes through the error-code parse
 * utility, and record them as text in failSummary. Each later fail-reason call replaces the
 * summary left by an earlier one.
 */
package app.handoff.dfx;

import android.util.Log;

import app.device.HandoffUtils;
import app.handoff2.TextHelper;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;

import handoff.dfx.DfxManager;

import java.util.HashMap;

public final class ConnectionDfxEntry {
    /**
     * Millisecond-style timestamps and costs; begin/end pairs such as bluetoothConnectBegin/End
     * and requestPairBegin/End are only meaningful when read together through calcDuration by
     * getters like getBrConnTime and getRequestPairTime.
     */
    public long bluetoothConnectBegin;
    public long bluetoothConnectEnd;
    public long bluetoothConnectTime;
    public long brConnectStartTime;
    public long brConnectedTime;
    public long brReconnectCostTime;
    public long businessInteractIntervalTime;
    public long channelConnectedTime;
    public long checkResultTime;
    public long authResultTime;
    public long bizStartTime;
    public long cmdChannelConnBegin;
    public long cmdChannelConnEnd;
    public long connEndTime;
    public long deviceConnectTime;
    public long deviceOnlineBegin;
    public long deviceOnlineEnd;
    public long dmAuthDeviceBegin;
    public long dmAuthDeviceEnd;
    public long dmCheckAuthBegin;
    public long dmCheckAuthEnd;
    public long dmsdpStartInAdvanceIntervalTime;
    public long firstRequestTime;
    public long mainServiceStartIntervalTime;
    public long nearbyBegin;
    public long nearbyEnd;
    public long nearbyServiceCostTime;
    public long oldPairCmdTime;
    public long onlineTimestamp;
    public long onlineWaitStartTime;
    public long p2pChannelStartTime;
    public long p2pConnectStartTime;
    public long pairBegin;
    public long pairEnd;
    public long pairStartTime;
    public long pcBackConnectBegin;
    public long pcBackConnectEnd;
    public long pcConfirmBegin;
    public long pcConfirmEnd;
    public long pcCreateSoftApBegin;
    public long pcCreateSoftApEnd;
    public long pinCodeInputBegin;
    public long pinCodeInputEnd;
    public long pinEndTime;
    public long pinShowTime;
    public long pinSubmitTime;
    public long receiveTime;
    public long requestPairBegin;
    public long requestPairEnd;
    public long sendTime;
    public long startAaIntervalTime;
    public long viewLoadIntervalTime;
    public String failReason;
    public String remoteMac;
    public String snString;
    public int deviceId;
    public String devName;
    public String bizPackageName;
    public String bizTruncatedUuid;
    public String peerApkVersion;
    public String peerSystemVersion;
    public String peerModelName;
    public String peerDeviceModel;
    public String pcFirstInfo;
    public String pcSecondInfo;
    public String connectionStatistics;
    public String E2EFailSecondaryReason;
    /**
     * Trace chains for separate stages; only p2pTraceId has a setter with a side effect.
     */
    public HiTraceId pairTraceId;
    public HiTraceId traceId;
    public HiTraceId wifiTraceId;
    public int E2EFailReason;
    public int E2EFailType;
    public int E2EResult;
    public int accountType;
    public int alreadyPaired;
    public int apType;
    public int authType;
    public int bizStage;
    public int brConnectState;
    public int businessType;
    public int chLoad;
    public int cmdChannelConnResult;
    public int coexistHotspot;
    public int connectAuthType;
    public int connectId;
    public int connectedType;
    public int devType;
    public int deviceType;
    public int errorCode;
    public int failStage;
    public int finalTrustLevel;
    public int frequency;
    public int hiSightResult;
    public int isDeviceOnline;
    public int isFirst;
    public int isFirstConnect;
    public int linkChannelType;
    public int msdpFailReason;
    public int msdpResult;
    public int nearbyFlag;
    public int nfcType;
    public int noAuthConnect;
    public int onlineState;
    public int p2pConnFailReason;
    public int p2pConnResult;
    public int p2pState;
    public int pairConnFailReason;
    public int pairConnResult;
    public int pairFailReason;
    public int pairResult;
    public int peerVersion;
    public int remoteDeviceType;
    public int result;
    public int sessionId;
    public int sinkVersion;
    public int trustLevel;
    public int userAction;
    public int wifiRssi;
    public int connectStage;
    public int projectMode;
    public int triggerType;

    /**
     * Read only with authEndTime by getAuthCostTime; distinct from authBeginTime/authFinishTime,
     * which getTotalCostTime uses for user operation time.
     */
    public long authStartTime;

    public long authEndTime;

    /**
     * Added to the total cost as is, without passing through calcDuration.
     */
    public long pendingTime;

    /**
     * When nonzero, getProjectionCostTime uses this minus the HiSight duration instead of a
     * timestamp pair.
     */
    public long projectionCostTime;

    public int authMode;

    /**
     * End point of the overall duration measured from connectStartTime in getTotalCostTime.
     */
    public long reportTime;

    public long userSelectBeginTime;

    public long userSelectEndTime;

    public long confirmBeginTime;

    public long confirmEndTime;

    public long pairBeginTime;

    public long pairEndTime;

    public long socketBeginTime;

    public long socketEndTime;

    public long sessionBeginTime;

    public long sessionEndTime;

    public long retryBeginTime;

    public long retryEndTime;

    public long channelBeginTime;

    public long reserveBeginTime;

    public long reserveEndTime;

    public long channelFailTime;

    public int msdpType;

    public long negotiateStartTime;

    public long extraTimeA = 0;

    public long p2pBeginTime;

    public long p2pEndTime;

    public long sendStartTime;

    public long hisightStartTime;

    public long hisightEndTime;

    public long dataStartTime;

    public long dataEndTime;

    public long versionBeginTime;

    public long authFinishTime;

    public long versionEndTime;

    /**
     * This and the other int codes initialised to -1 hold -1 until a caller or setter assigns
     * them.
     */
    public int connectType = -1;

    public int resultCode = -1;

    public long extraTimeB = 0;

    public long authBeginTime;

    public long extraTimeC = 0;

    public long extraTimeD = 0;

    public long extraTimeE = 0;

    public int msdpErrorCode = -1;

    public int p2pErrorCode = -1;

    public int connectResult = -1;

    public long msdpFailTime;

    public long connectStartTime;

    public long startTime;

    public int p2pChannel = -1;

    public int apChannel = -1;

    public long endTime;

    public String deviceAlias;

    public String deviceName;

    public int channelFailCode;

    public int authResult = -1;

    public String remoteDeviceId;

    public HiTraceId authTraceId;

    public HiTraceId msdpTraceId;

    public HiTraceId p2pTraceId;

    public HiTraceId extraTraceId;

    /**
     * Only value 1 makes getTotalCostTime add the auth cost.
     */
    public int connectMode = 0;

    public int connectScene = -1;

    public int connectEvent = -1;

    public int userOperation = -1;

    public String peerInfo;

    public int authReason = -1;

    public int pairReason = -1;

    public int msdpReason = -1;

    public int p2pReason = -1;

    public String remotePackageName;

    public int dataMode = -1;

    /**
     * Selects how getTotalCostTime computes user operation time: 0 uses startTime/endTime, 1 sums
     * three timestamp pairs, anything else subtracts nothing.
     */
    public int connectModeCode = -1;

    public int sceneCode = -1;

    public String connectTag = "";

    public int authResultCode = -1;

    public int channelResult = -1;

    public int channelScene = -1;

    public int cancelFlag = 0;

    public int channelLoad = -1;

    public int rssi = -1;

    public int connectState = -1;

    public int failType = -1;

    /**
     * Starts empty and is overwritten whole by setFailReasonText, so it keeps only the last reason
     * set.
     */
    public String failSummary = "";

    public String failTextA;

    public String failTextB;

    public int failCode = -1;

    public int extraCode;

    /**
     * Maps the negative pair/auth result codes to their names for setFailReason; the raw map is
     * keyed by boxed Integer, so lookups must pass an int (autoboxed), not a long.
     */
    public static HashMap errorReasonNames;

    static {
        // Capacity 20 covers the 19 entries below.
        errorReasonNames = new HashMap<>(20);
        errorReasonNames.put(-105, "RESPONSE_AUTHENTICATION_TIMEOUT");
        errorReasonNames.put(-106, "RESPONSE_AUTHENTICATION_FAILED");
        errorReasonNames.put(-15, "SEC_AUTHEN_TIMEOUT");
        errorReasonNames.put(-104, "RESPONSE_SEC_PAIR_RESPONSE_TIMEOUT");
        errorReasonNames.put(-120, "RESPONSE_FAIL_VERSION_MISMATCH_LOCAL_SMALLER");
        errorReasonNames.put(-4, "RESPONSE_FAIL_REJECT");
        errorReasonNames.put(-3, "RESPONSE_USER_CANCEL");
        errorReasonNames.put(-100, "RESPONSE_FAIL_BT_PAGE_TIMEOUT");
        errorReasonNames.put(-101, "RESPONSE_FAIL_BT_CONNECT_FAIL");
        errorReasonNames.put(-102, "RESPONSE_FAIL_BT_OFF");
        errorReasonNames.put(-103, "RESPONSE_FAIL_BT_CONNECT_REFUSED");
        errorReasonNames.put(-128, "AUTHENTICATION_DM_PARAM_INVALID");
        errorReasonNames.put(-129, "AUTHENTICATION_DM_FAIL_CONNECT");
        errorReasonNames.put(-130, "AUTHENTICATION_PIN_INPUT_TIMEOUT");
        errorReasonNames.put(-131, "AUTHENTICATION_USER_CANCEL_PIN");
        errorReasonNames.put(-132, "AUTHENTICATION_DM_TIMEOUT");
        errorReasonNames.put(-133, "SYRATEC_CONNECT_TIMEOUT");
        errorReasonNames.put(-134, "SYRATEC_CREATE_SESSION_SERVER_FAIL");
        errorReasonNames.put(-150, "RECEIVE_VERSION_RESPONSE_TIMEOUT");
    }

    public ConnectionDfxEntry() {

    }

    /**
     * Returns the code unchanged when it already carries the pcassistant subsystem id in the bits
     * above 21, is 0, or has magnitude above 65535. Otherwise type 0 adds the offset for module
     * 21, and type 4 adds the offset for module 26, each to the absolute value. Any other type
     * returns the code unchanged. Example: -105 with type 0 becomes 105 + offset(subsys, 21); the
     * same code with type 2 stays -105.
     */
    public static int convertErrorCode(int errorCode, int type) {
        int errCode = errorCode;
        if (errorCode >> 21 == HwErrorCodeParseUtil.SubSystemInfo.
                SUBSYS_HWPCASSISTANT.getSubSysId() || errorCode == 0
                || Math.abs(errorCode) > 65535) {
            return errCode;
        }

        int errBase = 0;
        int errType = type;
        switch (errType) {
            case 0:
                errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        21);
                errCode = Math.abs(errorCode) + errBase;
                break;
            case 4:
                errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        26);
                errCode = Math.abs(errorCode) + errBase;
                break;
            default:
                break;
        }

        return errCode;
    }

    /**
     * Overall connection time minus the time spent waiting on the user. The base is
     * calcDuration(connectStartTime, reportTime). Example: start 1000, report 9000, pendingTime
     * 500, connectModeCode 0 with startTime 2000 and endTime 3000 gives 8000 + 500 - 1000 = 7500.
     */
    public long getTotalCostTime() {
        long totalElapsedTime = calcDuration(connectStartTime, reportTime);
        // Reads the pair cost from the entry returned by HandoffBdReport.getConnectionEntry(), not
        // necessarily this instance. The auth time is added only when that cost is 0.
        if (connectMode == 1 && HandoffBdReport.getConnectionEntry().getPairCostTime() == 0) {
            totalElapsedTime += getAuthCostTime();
        }
        if (pendingTime != 0) {
            totalElapsedTime += pendingTime;
        }
        long totalUserOperationTime = 0;
        if (connectModeCode == 0) {
            totalUserOperationTime = calcDuration(startTime, endTime);
        } else if (connectModeCode == 1) {
            // In mode 1 the user time is the sum of the auth, user-select and confirm pairs. Any
            // pair left at 0/0 contributes 0.
            final long authCostTime = calcDuration(authBeginTime, authFinishTime);
            final long userSelectCostTime = calcDuration(userSelectBeginTime, userSelectEndTime);
            final long confirmCostTime = calcDuration(confirmBeginTime, confirmEndTime);
            totalUserOperationTime += authCostTime + userSelectCostTime + confirmCostTime;
        } else {
            Log.w("Handoff-ConnectionDfxEntry",
                    "totalUserOperationTime: invalid connectMode, " + "no user operation");
        }
        return totalElapsedTime - totalUserOperationTime;
    }

    /**
     * Writes authResultCode, not the authResult field.
     */
    public void setAuthResult(int result) {
        TextHelper.logInfoStringInt("setAuthResult: ", result, "Handoff-ConnectionDfxEntry");
        this.authResultCode = result;
    }

    /**
     * Maps the caller's scene numbers to connectScene. 1 maps to 0, 3 to 2 and 8 to 3. Scene 2
     * maps to 4 when result is true, otherwise to 1. Any other scene maps to -1. The result flag
     * is ignored outside scene 2.
     */
    public void setUserSelection(int scene, boolean result) {
        switch (scene) {
            case 1:
                this.connectScene = 0;
                break;
            case 2:
                if (result == true) {
                    this.connectScene = 4;
                } else {
                    this.connectScene = 1;
                }
                break;
            case 3:
                this.connectScene = 2;
                break;
            case 8:
                this.connectScene = 3;
                break;
            default:
                this.connectScene = -1;
                break;
        }
    }

    /**
     * Stores the raw code in pairReason, then converts it with convertErrorCode using the given
     * type. The name lookup uses the raw code, so -4 with type 0 yields "RESPONSE_FAIL_REJECT "
     * followed by 4 + offset(subsys, 21). Codes missing from errorReasonNames are logged and
     * summarised as PAIR_FAILED_REASON with the converted code.
     */
    public void setFailReason(int p2pReason, int type) {
        this.pairReason = p2pReason;
        int refinedP2pReason = convertErrorCode(p2pReason, type);
        String refinedFailTextA = (String) errorReasonNames.get(p2pReason);
        if (refinedFailTextA != null) {
            setFailReasonText(refinedFailTextA, refinedP2pReason);
        } else {
            Log.i("Handoff-ConnectionDfxEntry", "other reasons: " + refinedP2pReason);
            setFailReasonText("PAIR_FAILED_REASON", refinedP2pReason);
        }
    }

    /**
     * Maps mode to connectEvent. Modes 1 to 5 map to 0 to 4 and mode 6 stays 6. Modes 7 and 8 map
     * crosswise to 8 and 7. Any other mode is logged as unknown and gives -1. No mode produces
     * event 5.
     */
    public void setConnectMode(int mode) {
        switch (mode) {
            case 1:
                this.connectEvent = 0;
                break;
            case 2:
                this.connectEvent = 1;
                break;
            case 3:
                this.connectEvent = 2;
                break;
            case 4:
                this.connectEvent = 3;
                break;
            case 5:
                this.connectEvent = 4;
                break;
            case 6:
                this.connectEvent = 6;
                break;
            case 7:
                this.connectEvent = 8;
                break;
            case 8:
                this.connectEvent = 7;
                break;
            default:
                TextHelper.logWarnStringInt("unknown connect type: ", mode, "Handoff-ConnectionDfxEntry");
                this.connectEvent = -1;
                break;
        }
    }

    /**
     * Keeps the raw code in msdpErrorCode before any reduction, so getMsdpErrorCode returns what
     * the caller passed.
     */
    public void setMsdpFailReason(int msdpErrCode) {
        this.msdpErrorCode = msdpErrCode;
        int checkedMsdpErrCode = msdpErrCode;
        // A code already tagged with the subsystem id is cut down with
        // HandoffUtils.toUnsignedShort before matching the cases below.
        if (checkedMsdpErrCode >> 21 == HwErrorCodeParseUtil.SubSystemInfo.
                SUBSYS_HWPCASSISTANT.getSubSysId()) {
            checkedMsdpErrCode = HandoffUtils.toUnsignedShort(checkedMsdpErrCode);
        }
        // Only reduced codes 0, 1 and 2 produce a summary, each with the module 25 offset. For
        // example, 1 gives MSDP_FAILED_REASON_DEVICEID_ILLIGAL with 1 + offset(subsys, 25). Other
        // codes are only logged and leave failSummary unchanged.
        switch (checkedMsdpErrCode) {
            case 0:// 0-没有数据通道
                int errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        25);
                int errorCode = Math.abs(checkedMsdpErrCode) + errBase;
                setFailReasonText("MSDP_FAILED_REASON_NO_DATACHANNEL", errorCode);
                break;
            case 1:// 1-设备ID非法
                errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        25);
                errorCode = Math.abs(checkedMsdpErrCode) + errBase;
                setFailReasonText("MSDP_FAILED_REASON_DEVICEID_ILLIGAL", errorCode);
                break;
            case 2:// 2-msdp端口非法
                errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        25);
                errorCode = Math.abs(checkedMsdpErrCode) + errBase;
                setFailReasonText("MSDP_FAILED_REASON_MSDPPORT_ILLIGAL", errorCode);
                break;
            default:
                TextHelper.logInfoStringInt("other reasons: ", msdpErrCode, "Handoff-ConnectionDfxEntry");
                break;
        }
    }

    /**
     * Keeps the raw value in p2pErrorCode, then always writes a P2P_FAILED_REASON summary.
     */
    public void setP2pFailReason(int p2pErrCode) {
        this.p2pErrorCode = p2pErrCode;
        int checkedP2pErrCode = p2pErrCode;
        // Untagged, nonzero codes of magnitude up to 65535 get the module 22 offset. Example: -7
        // becomes 7 + offset(subsys, 22).
        if (checkedP2pErrCode >> 21 != HwErrorCodeParseUtil.SubSystemInfo.
                SUBSYS_HWPCASSISTANT.getSubSysId() && checkedP2pErrCode != 0
                && Math.abs(checkedP2pErrCode) <= 65535) {
            int errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                    HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                    22);
            int errorCode = Math.abs(checkedP2pErrCode) + errBase;
            setFailReasonText("P2P_FAILED_REASON", errorCode);
        } else {
            // the digits above 100000 select the supplier, the rest is its own code
            int supplierIndex = checkedP2pErrCode / 100000 - 1;
            // Example: 200123 gives supplierIndex 1 and supplier code 123, which becomes 123 +
            // offset(subsys, 24). Codes 100000 to 199999 use index 0 and the module 23 offset.
            int errorCodeSupplier = checkedP2pErrCode % 100000;
            switch (supplierIndex) {
                case 0:
                    int errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                            23);
                    int errorCode = Math.abs(errorCodeSupplier) + errBase;
                    setFailReasonText("P2P_FAILED_REASON", errorCode);
                    break;
                case 1:
                    errBase = HwErrorCodeParseUtil.getErrorCodeOffset(
                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                            24);
                    errorCode = Math.abs(errorCodeSupplier) + errBase;
                    setFailReasonText("P2P_FAILED_REASON", errorCode);
                    break;
                // Reached for 0 (index -1), for tagged codes and for indexes of 2 or more; these
                // are summarised with the unconverted code.
                default:
                    setFailReasonText("P2P_FAILED_REASON", checkedP2pErrCode);
                    break;
            }
        }
    }

    /**
     * The field is assigned first because the notification below reads p2pTraceId, not the
     * parameter. The chain id is sent as a hex string under the P2P_CONNECT business type. A null
     * id is stored without any notification.
     */
    public void setP2pTraceId(HiTraceId hiTraceId) {
        this.p2pTraceId = hiTraceId;
        if (hiTraceId != null) {
            DfxManager.getInstance().sendHiTraceCmdNotification(
                    Long.toHexString(p2pTraceId.getChainId()),
                    CollaborationBussinessType.P2P_CONNECT);
        }
    }

    public long getAuthCostTime() {
        return calcDuration(authStartTime, authEndTime);
    }

    /**
     * Logs both inputs, then returns projectionCostTime minus the HiSight duration when
     * projectionCostTime is set. Otherwise it returns the span from negotiateStartTime to
     * msdpFailTime.
     */
    public long getProjectionCostTime() {
        Log.i("Handoff-ConnectionDfxEntry", TextHelper.startBuilder("mProjectionCostTime:")
                .append(projectionCostTime)
                .append("hisightTime:")
                .append(getHisightCostTime())
                .toString());
        return projectionCostTime != 0L ? (projectionCostTime - getHisightCostTime()) :
                calcDuration(negotiateStartTime, msdpFailTime);
    }

    /**
     * Measures the p2pBeginTime/p2pEndTime pair; the pairBeginTime/pairEndTime pair is read by
     * getNegotiateCostTime instead.
     */
    public long getPairCostTime() {
        return calcDuration(p2pBeginTime, p2pEndTime);
    }

    public long getHisightCostTime() {
        return calcDuration(hisightStartTime, hisightEndTime);
    }

    public long getDataChannelCostTime() {
        return calcDuration(dataStartTime, dataEndTime);
    }

    public long getNegotiateCostTime() {
        return calcDuration(pairBeginTime, pairEndTime);
    }

    /**
     * Replaces failSummary with the key and code joined by one space, for example
     * "P2P_FAILED_REASON 42".
     */
    public void setFailReasonText(String keys, int keysCode) {
        failSummary = keys + " " + keysCode;
    }

    /**
     * Both timestamps 0 means the stage never ran and gives 0. Both positive gives end minus
     * begin, with a negative span turned into -1. Examples: (1000, 1500) gives 500, and (1500,
     * 1000) gives -1. A mix of one set and one unset value, or any negative value, is logged and
     * gives -1.
     */
    public long calcDuration(long beginTime, long endTime) {
        long result = -1L;
        if (beginTime == 0 && endTime == 0 || beginTime > 0 && endTime > 0) {
            result = endTime - beginTime;
            if (result < 0) {
                result = -1L;
            }
        } else {
            Log.w("Handoff-ConnectionDfxEntry", "beginTime: " + beginTime + "endTime: " + endTime);
        }
        return result;
    }

    public int getConnectEvent() {
        return connectEvent;
    }

    public int getUserOperation() {
        return userOperation;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public String getRemotePackageName() {
        return remotePackageName;
    }

    public int getMsdpReason() {
        return msdpReason;
    }

    public int getPairReason() {
        return pairReason;
    }

    public HiTraceId getP2pTraceId() {
        return p2pTraceId;
    }

    public int getP2pErrorCode() {
        return p2pErrorCode;
    }

    public long getChannelBeginTime() {
        return channelBeginTime;
    }

    public long getChannelFailTime() {
        return channelFailTime;
    }

    public int getChannelResult() {
        return channelResult;
    }

    public int getChannelFailCode() {
        return channelFailCode;
    }

    public HiTraceId getMsdpTraceId() {
        return msdpTraceId;
    }

    public int getMsdpErrorCode() {
        return msdpErrorCode;
    }

    public int getConnectModeCode() {
        return connectModeCode;
    }

    public int getAuthReason() {
        return authReason;
    }

    public int getP2pReason() {
        return p2pReason;
    }

    public int getConnectResult() {
        return connectResult;
    }

    /**
     * Exposes calcDuration for arbitrary pairs from outside.
     */
    public long getDuration(long begin, long end) {
        return calcDuration(begin, end);
    }

    /**
     * Aliases of the cost getters above, so both names return the same value.
     */
    public long getAuthTime() {
        return getAuthCostTime();
    }

    public long getHiSightTime() {
        return getHisightCostTime();
    }

    public long getBrConnTime() {
        return calcDuration(bluetoothConnectBegin, bluetoothConnectEnd);
    }

    public long getRequestPairTime() {
        return calcDuration(requestPairBegin, requestPairEnd);
    }

    public long getP2pConnTime() {
        return getPairCostTime();
    }

    public long getMsdpTime() {
        return getProjectionCostTime();
    }

    public long getE2eTime() {
        return getTotalCostTime();
    }

    public long getBrConnectedDuration() {
        return calcDuration(brConnectStartTime, brConnectedTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public int getConnectState() {
        return connectState;
    }

    public HiTraceId getPairTraceId() {
        return pairTraceId;
    }

    /**
     * Same conversion as convertErrorCode, under another name.
     */
    public static int getMobileErrorCode(int errorCode, int type) {
        return convertErrorCode(errorCode, type);
    }

    /**
     * Records the peer's device type and whether the connection continues a business (1) or not
     * (0).
     */
    public void setBusiness(int deviceType, boolean businessContinue) {
        this.remoteDeviceType = deviceType;
        this.businessType = businessContinue ? 1 : 0;
    }

    public void setConnectStage(int stage) {
        this.connectStage = stage;
    }

    /**
     * Same mapping as setConnectMode.
     */
    public void setConnectTimeMode(int mode) {
        setConnectMode(mode);
    }

    /**
     * Records the peer's device type and whether this is its first connection.
     */
    public void setDeviceInfo(int deviceType, boolean first) {
        this.deviceType = deviceType;
        this.isFirst = first ? 1 : 0;
    }

    public void setProjectMode(int mode) {
        this.projectMode = mode;
    }

    public void setTriggerType(int type) {
        this.triggerType = type;
    }

    /**
     * Moves the business to the given stage; a failed stage is also kept as the fail stage.
     */
    public void updateStage(int stage, boolean failed) {
        this.bizStage = stage;
        if (failed) {
            this.failStage = stage;
        }
    }

    /**
     * Records the trust level reached; the last one is also kept as the final level.
     */
    public void updateTrustLevel(int level, boolean last) {
        this.trustLevel = level;
        if (last) {
            this.finalTrustLevel = level;
        }
    }

    /**
     * Records the protocol version of the peer, or of the sink when isSink is set.
     */
    public void updateVersion(int version, boolean isSink) {
        if (isSink) {
            this.sinkVersion = version;
        } else {
            this.peerVersion = version;
        }
    }
}
