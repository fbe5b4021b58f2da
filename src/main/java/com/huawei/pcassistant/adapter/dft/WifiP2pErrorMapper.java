/*
 * Translates Wi-Fi P2P setup error codes into a recovery message key and a DFT code, using two
 * static tables that are filled when the class loads and hold the same eight keys. Unknown codes
 * get wifiP2pSetupFail and the caller's default code.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.HashMap;

/**
 * Handoff-failed-error-mapper
 */
public final class WifiP2pErrorMapper extends FailInfoTable {
    /**
     * Values must stay String here and Integer in dftCodeByCode, because the getters cast them.
     */
    public static HashMap descByCode = new HashMap(50);
    public static HashMap dftCodeByCode = new HashMap(50);

    static {
        Integer errorCode = -110;
        descByCode.put(errorCode, "resetPeerWifi");
        errorCode = -61;
        descByCode.put(errorCode, "resetPeerWifi");
        errorCode = -24;
        descByCode.put(errorCode, "resetLocalWifi");
        errorCode = -25;
        descByCode.put(errorCode, "resetPeerWifi");
        errorCode = -142;
        descByCode.put(errorCode, "resetLocalWifi");
        errorCode = -53;
        descByCode.put(errorCode, "resetBothWifi");
        errorCode = -60;
        descByCode.put(errorCode, "resetBothWifi");
        errorCode = -27;
        descByCode.put(errorCode, "resetBothWifi");
        // In the second table resetLocalWifi codes give 26, resetPeerWifi codes 27 and
        // resetBothWifi codes 28.
        errorCode = -110;
        dftCodeByCode.put(errorCode, 27);
        errorCode = -61;
        dftCodeByCode.put(errorCode, 27);
        errorCode = -24;
        dftCodeByCode.put(errorCode, 26);
        errorCode = -25;
        dftCodeByCode.put(errorCode, 27);
        errorCode = -142;
        dftCodeByCode.put(errorCode, 26);
        errorCode = -53;
        dftCodeByCode.put(errorCode, 28);
        errorCode = -60;
        dftCodeByCode.put(errorCode, 28);
        errorCode = -27;
        dftCodeByCode.put(errorCode, 28);
    }

    @Override
    public final String getFailMessage(int errorCode) {
        return (String) descByCode.getOrDefault(errorCode, "wifiP2pSetupFail");
    }

    @Override
    public final int getFailCode(int errorCode, int defaultErrorCode) {
        // Example: getFailCode(-24, 5) returns 26, while getFailCode(-1, 5) returns 5.
        return (Integer) dftCodeByCode.getOrDefault(errorCode, defaultErrorCode);
    }
}
