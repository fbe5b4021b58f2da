/*
 * Routes a failure to the table registered for its fail type. getConnectFailInfo asks that table
 * for a reason string and getGarnetorFailCode asks it for a numeric code, each logging the request
 * first. Four types have tables, keyed by FailType id: open session (1), Bluetooth (3), Wi-Fi (4)
 * and DM (5). Any other id, such as FAIL_TYPE_AUTH's 2, is logged as an error. One shared instance
 * lives in the holder class and is created when that class initializes.
 */
package com.huawei.pcassistant.adapter.dft;

import android.util.Log;

import app.handoff2.TextHelper;

import java.util.HashMap;

/**
 * 错误码-错误原因映射管理器
 */
public final class ConnectFailInfoManager {
    public ProviderMap providers = new ProviderMap();

    /**
     *  获取错误原因
     *
     * @param type 错误原因类型
     * @param code 错误码
     * @return 错误原因
     */
    public String getConnectFailInfo(int type, int code) {
        TextHelper.logDebugFiveParts("getConnectFailInfo, failType:", type,
                " errorCode:", code, "Handoff-ConnectFailInfoManager");
        if (providers.containsKey(type)) {
            // Example: type 3 with code 16 goes to BtFailInfoTable and gives
            // "resetLocalBluetooth".
            return providers.get(type).getFailMessage(code);
        } else {
            Log.e("Handoff-ConnectFailInfoManager", "failType:" + type + " is not exist");
            // An unregistered type gives "connectFailUnknown", the reason string of
            // ERRORCODE_CONNECT_FAIL_UNKNOWN.
            return ConnectFailInfo.ERRORCODE_CONNECT_FAIL_UNKNOWN.getErrorInfo();
        }
    }

    /**
     * 获取Hiplay错误码
     *
     * @param type            错误原因类型
     * @param code            错误码
     * @param garnetorFailCode  默认错误码
     * @return hiplay定义错误码
     */
    public int getGarnetorFailCode(int type, int code, int garnetorFailCode) {
        TextHelper.logDebugFiveParts("getGarnetorFailCode, failType:", type,
                " errorCode:", code, "Handoff-ConnectFailInfoManager");
        if (providers.containsKey(type)) {
            return providers.get(type).getFailCode(code, garnetorFailCode);
        } else {
            // An unknown type returns 0, not the caller's garnetorFailCode default.
            Log.e("Handoff-ConnectFailInfoManager", "failType:" + type + " is not exist");
            return 0;
        }
    }

    /**
     * Keys are FailType.getId() ints, so callers pass the numeric id, not the enum constant. The
     * map is filled only in this constructor.
     */
    private static final class ProviderMap extends HashMap<Integer, FailInfoTable> {
        ProviderMap() {
            super(5);
            put(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(),
                    new SessionErrorMapper());
            put(FailInfo.FailType.FAIL_TYPE_BT.getId(),
                    new BtFailInfoTable());
            put(FailInfo.FailType.FAIL_TYPE_WIFI.getId(),
                    new WifiP2pErrorMapper());
            put(FailInfo.FailType.FAIL_TYPE_DM.getId(),
                    new AuthFailErrorMapper());
        }
    }

    public static final class ConnectFailInfoManagerHolder {
        public static final ConnectFailInfoManager INSTANCE = new ConnectFailInfoManager();
    }
}
