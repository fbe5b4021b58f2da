/*
 * Translates session and link error codes into a recovery message key and a numeric DFT code
 * through two static lookup tables filled once when the class loads. getFailMessage reads
 * descByCode and falls back to openSessionFail; getFailCode reads dftCodeByCode and falls back to
 * the caller's default. Each message key pairs with a single DFT code, such as resetLocalBluetooth
 * with 22 and resetPeerWifi with 27, so the two lookups for one code agree. Code 27 is the only
 * key that has a message but no DFT code.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.HashMap;

/*
 * Handoff-failed-error-mapper
 */
public final class SessionErrorMapper extends FailInfoTable {
    /**
     * Raw map from Integer code to String key, sized for 100 so the 55 entries below fit without a
     * resize; getFailMessage casts its values to String, so only strings may be put here.
     */
    public static HashMap descByCode = new HashMap(100);
    /**
     * Raw map from Integer code to Integer DFT code, holding the same keys as descByCode except
     * 27; getFailCode casts its values to Integer.
     */
    public static HashMap dftCodeByCode = new HashMap(100);

    static {
        // errCode is an Integer, so each put stores a boxed key that equals the autoboxed int the
        // getters pass to getOrDefault.
        Integer errCode = 27;
        descByCode.put(errCode, "createSessionServerFail");
        errCode = 28;
        descByCode.put(errCode, "openSessionFail");
        // The five codes from 17017920 to 17017968 each get their own key, except 17017920, which
        // shares closeDeviceAndCheckBtEnable with 16797220.
        errCode = 17017920;
        descByCode.put(errCode, "closeDeviceAndCheckBtEnable");
        errCode = 17017968;
        descByCode.put(errCode, "openSessionConnSdpBusy");
        errCode = 17017921;
        descByCode.put(errCode, "openSessionAuthFailure");
        errCode = 17017924;
        descByCode.put(errCode, "openSessionConnectionTimeout");
        errCode = 17017938;
        descByCode.put(errCode, "openSessionLmpResponseTimeout");
        // 400005 is the only code mapped to openSessionNetworkBusy.
        errCode = 400005;
        descByCode.put(errCode, "openSessionNetworkBusy");
        // The 16797xxx codes map to resetLocalBluetooth, resetPeerBluetooth or resetBothBluetooth;
        // 16797224 alone gets resetLocalBluetoothAndCloseDeivce, and 16797220 gets
        // closeDeviceAndCheckBtEnable.
        errCode = 16797220;
        descByCode.put(errCode, "closeDeviceAndCheckBtEnable");
        errCode = 16797224;
        descByCode.put(errCode, "resetLocalBluetoothAndCloseDeivce");
        errCode = 16797221;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797225;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797229;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797231;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797232;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797258;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797274;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797278;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797298;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797301;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797236;
        descByCode.put(errCode, "resetPeerBluetooth");
        errCode = 16797250;
        descByCode.put(errCode, "resetPeerBluetooth");
        errCode = 16797272;
        descByCode.put(errCode, "resetPeerBluetooth");
        errCode = 16797299;
        descByCode.put(errCode, "resetPeerBluetooth");
        errCode = 16797251;
        descByCode.put(errCode, "resetBothBluetooth");
        errCode = 16797417;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797418;
        descByCode.put(errCode, "resetLocalBluetooth");
        errCode = 16797419;
        descByCode.put(errCode, "resetLocalBluetooth");
        // The 401xxx, 204xxx and 205xxx codes map to the Wi-Fi reset keys for the local side, both
        // sides or the peer side, grouped by key rather than by number.
        errCode = 401002;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 401012;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 401019;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 204001;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 204006;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 204007;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 204017;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 204019;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 205201;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 205601;
        descByCode.put(errCode, "resetLocalWifi");
        errCode = 401003;
        descByCode.put(errCode, "resetBothWifi");
        errCode = 401005;
        descByCode.put(errCode, "resetBothWifi");
        errCode = 401018;
        descByCode.put(errCode, "resetBothWifi");
        errCode = 205010;
        descByCode.put(errCode, "resetBothWifi");
        errCode = 205011;
        descByCode.put(errCode, "resetBothWifi");
        errCode = 401004;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204009;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204010;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204011;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204014;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204016;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 204020;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 205000;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 205003;
        descByCode.put(errCode, "resetPeerWifi");
        errCode = 205004;
        descByCode.put(errCode, "resetPeerWifi");
        // The two 2066xx codes are the only ones mapped to the hotspot keys.
        errCode = 206603;
        descByCode.put(errCode, "closeLocalHot");
        errCode = 206604;
        descByCode.put(errCode, "closePeerHot");
        // The DFT table starts at 28; 27 has no entry, so getFailCode(27, d) returns d while
        // getFailMessage(27) still returns createSessionServerFail.
        errCode = 28;
        dftCodeByCode.put(errCode, 12);
        // Codes that share a message key above share a DFT code here; for example, 17017920 and
        // 16797220 both give 16.
        errCode = 17017920;
        dftCodeByCode.put(errCode, 16);
        errCode = 17017968;
        dftCodeByCode.put(errCode, 17);
        errCode = 17017921;
        dftCodeByCode.put(errCode, 18);
        errCode = 17017924;
        dftCodeByCode.put(errCode, 19);
        errCode = 17017938;
        dftCodeByCode.put(errCode, 20);
        errCode = 400005;
        dftCodeByCode.put(errCode, 21);
        errCode = 16797220;
        dftCodeByCode.put(errCode, 16);
        errCode = 16797224;
        dftCodeByCode.put(errCode, 25);
        // Every resetLocalBluetooth code gives 22, every resetPeerBluetooth code 23 and
        // resetBothBluetooth 24, while 16797224 gives 25.
        errCode = 16797221;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797225;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797229;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797231;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797232;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797258;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797274;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797278;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797298;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797301;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797236;
        dftCodeByCode.put(errCode, 23);
        errCode = 16797250;
        dftCodeByCode.put(errCode, 23);
        errCode = 16797272;
        dftCodeByCode.put(errCode, 23);
        errCode = 16797299;
        dftCodeByCode.put(errCode, 23);
        errCode = 16797251;
        dftCodeByCode.put(errCode, 24);
        errCode = 16797417;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797418;
        dftCodeByCode.put(errCode, 22);
        errCode = 16797419;
        dftCodeByCode.put(errCode, 22);
        // The Wi-Fi keys map to 26 for local, 28 for both sides and 27 for peer, the same numbers
        // WifiP2pErrorMapper gives those keys.
        errCode = 401002;
        dftCodeByCode.put(errCode, 26);
        errCode = 401012;
        dftCodeByCode.put(errCode, 26);
        errCode = 401019;
        dftCodeByCode.put(errCode, 26);
        errCode = 204001;
        dftCodeByCode.put(errCode, 26);
        errCode = 204006;
        dftCodeByCode.put(errCode, 26);
        errCode = 204007;
        dftCodeByCode.put(errCode, 26);
        errCode = 204017;
        dftCodeByCode.put(errCode, 26);
        errCode = 204019;
        dftCodeByCode.put(errCode, 26);
        errCode = 205201;
        dftCodeByCode.put(errCode, 26);
        errCode = 205601;
        dftCodeByCode.put(errCode, 26);
        errCode = 401003;
        dftCodeByCode.put(errCode, 28);
        errCode = 401005;
        dftCodeByCode.put(errCode, 28);
        errCode = 401018;
        dftCodeByCode.put(errCode, 28);
        errCode = 205010;
        dftCodeByCode.put(errCode, 28);
        errCode = 205011;
        dftCodeByCode.put(errCode, 28);
        errCode = 401004;
        dftCodeByCode.put(errCode, 27);
        errCode = 204009;
        dftCodeByCode.put(errCode, 27);
        errCode = 204010;
        dftCodeByCode.put(errCode, 27);
        errCode = 204011;
        dftCodeByCode.put(errCode, 27);
        errCode = 204014;
        dftCodeByCode.put(errCode, 27);
        errCode = 204016;
        dftCodeByCode.put(errCode, 27);
        errCode = 204020;
        dftCodeByCode.put(errCode, 27);
        errCode = 205000;
        dftCodeByCode.put(errCode, 27);
        errCode = 205003;
        dftCodeByCode.put(errCode, 27);
        errCode = 205004;
        dftCodeByCode.put(errCode, 27);
        // The two hotspot codes give 30 and 31.
        errCode = 206603;
        dftCodeByCode.put(errCode, 30);
        errCode = 206604;
        dftCodeByCode.put(errCode, 31);
    }

    /**
     * Gets fail message.
     */
    @Override
    public final String getFailMessage(int status) {
        // Example: status 204009 returns resetPeerWifi; an unknown status such as 1 returns
        // openSessionFail, the same key that code 28 has.
        return (String) descByCode.getOrDefault(status, "openSessionFail");
    }

    /**
     * Gets fail code.
     */
    @Override
    public final int getFailCode(int status, int defStatus) {
        // Example: getFailCode(204009, 5) returns 27 and getFailCode(1, 5) returns 5; getOrDefault
        // boxes the default, and the cast then unboxes it.
        return (Integer) dftCodeByCode.getOrDefault(status, defStatus);
    }
}
