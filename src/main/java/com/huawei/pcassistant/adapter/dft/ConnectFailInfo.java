/*
 * Maps connection-failure keys to numeric codes: each constant pairs a string key with an integer
 * code, and findBy turns a key back into its constant so callers can read either value. Keys that
 * are null or unknown resolve to the unknown constant with code 0.
 */
package com.huawei.pcassistant.adapter.dft;

import android.util.Log;


/**
 * 连接失败错误信息定义
 */
public enum ConnectFailInfo {

    /**
     * Fallback constant that findBy returns for a null or unmatched key, so callers always get a
     * non-null constant.
     */
    ERRORCODE_CONNECT_FAIL_UNKNOWN("connectFailUnknown", 0),
    ERRORCODE_BT_CONNECT_FAIL("bluetoothConnFail", 1),
    ERRORCODE_CONNECT_TIMEOUT("btConnTimeout", 2),
    ERRORCODE_AUTH_TIMEOUT("btAuthTimeout", 3),
    ERRORCODE_SEC_AUTH_FAIL("secAuthenFail", 4),
    ERRORCODE_WIFI_SETUP_FAIL("wifiP2pSetupFail", 5),
    ERRORCODE_WIFI_SETUP_TIMEOUT("wifiP2pTimeout", 6),
    ERRORCODE_USER_CANCLE_CONN("userCancel", 7),
    ERRORCODE_WIFI_GO_CREATE_FAIL("createGoFail", 8),
    ERRORCODE_STS_VERIFY_FAIL("stsVerifyFail", 9),
    /**
     * Codes are explicit and not contiguous (9 jumps to 16, later 18 to 24 and 31 to 34), so
     * getDftCode never equals ordinal() past this point.
     */
    ERRORCODE_UNSUPPORT_SHARESCREEN_FAIL("unSupportShareScreenFail", 16),
    ERRORCODE_WIFI_P2P_RECOVERY_FAIL("wifiP2PRecoveryFailed", 17),
    ERRORCODE_WIFI_P2P_UNSUPPORT_4G("wifiP2pUnsupport4G", 18),
    ERRORCODE_BT_ABNORMAL_DISCONNECT("btAbnormalDisconnect", 24),
    ERRORCODE_P2P_ABNORMAL_DISCONNECT("p2pAbnormalDisconnect", 25),
    ERRORCODE_DM_AUTH_FAIL("deviceManagerAuthFail", 26),
    ERRORCODE_CREATE_SESSION_SERVER_FAIL("createSessionServerFail", 27),
    ERRORCODE_OPEN_SESSION_FAIL("openSessionFail", 28),
    ERRORCODE_ABNORMAL_CLOSE_SESSION("abnormalCloseSession", 29),
    ERRORCODE_MSG_SERVICE_CALLBACK_TIMEOUT("msgServiceCallbackTimeout", 30),
    ERRORCODE_MSG_SERVICE_NOT_RESPONDING("msgServiceNotResponding", 31),
    ERRORCODE_MSG_WAIT_BUSINESS_CHANNEL_CREATE_TIMEOUT("waitBusinessChannelCreateTimeout", 34),
    ERRORCODE_MSG_WAIT_AA_START_TIMEOUT("waitAaStartTimeout", 35),
    ERRORCODE_MSG_HICHAIN_PAKE_TIMEOUT("pakeTimeout", 36),
    ERRORCODE_MSG_TRUST_CIRCLE_AUTH_TIMEOUT("trustCircleAuthTimeout", 37);

    private final String mErrorInfo;
    private final int mDftCode;

    ConnectFailInfo(String errorInfo, int dftCode) {
        mErrorInfo = errorInfo;
        mDftCode = dftCode;
    }

    /**
     * Exact, case-sensitive match on the key: "btAuthTimeout" gives ERRORCODE_AUTH_TIMEOUT with
     * code 3, while "BtAuthTimeout" falls through to the unknown constant with code 0.
     */
    public static ConnectFailInfo findBy(String errorInfo) {
        if (errorInfo == null) {
            Log.e("ConnectFailInfo", "errorInfo is null");
            return ERRORCODE_CONNECT_FAIL_UNKNOWN;
        }
        // Linear scan in declaration order; all keys are distinct, so at most one constant can
        // match.
        for (ConnectFailInfo info : ConnectFailInfo.values()) {
            if (info.mErrorInfo.equals(errorInfo)) {
                return info;
            }
        }
        return ERRORCODE_CONNECT_FAIL_UNKNOWN;
    }

    /**
     * Returns the explicit code given in the constructor, not the enum ordinal.
     */
    public int getDftCode() {
        return mDftCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }
}
