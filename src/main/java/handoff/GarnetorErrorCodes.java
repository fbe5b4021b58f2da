/*
 * Translates internal failure codes into garnetor error codes through two static tables that are
 * filled once when the class loads, and derives retry codes from open-session fail information.
 * getGarnetorErrorCode reads only codeMap. getRetryErrorCode first resolves its input through
 * ConnectFailInfoManager and then swaps paired results.
 */
package handoff;

import android.util.Log;

import com.huawei.pcassistant.adapter.dft.ConnectFailInfoManager;
import com.huawei.pcassistant.adapter.dft.FailInfo;

import java.util.HashMap;


/**
 * Static lookup tables from internal failure codes to garnetor error codes. Several inputs share one
 * output, such as 17 to 20 all giving 7034, and 4 and 12 both giving 7008.
 */
public final class GarnetorErrorCodes {
    /**
     * Raw HashMap keyed by autoboxed Integer codes 1 to 33; its values are Integers, so readers
     * must cast them.
     */
    public static HashMap codeMap;
    public static HashMap negativeCodeMap;

    static {
        // An initial capacity of 50 holds all 33 entries without a resize under the default 0.75
        // load factor.
        codeMap = new HashMap(50);
        codeMap.put(1, 7001);
        codeMap.put(2, 7003);
        codeMap.put(3, 7004);
        codeMap.put(4, 7008);
        codeMap.put(5, 7009);
        codeMap.put(6, 7014);
        codeMap.put(7, 7202);
        codeMap.put(8, 7015);
        codeMap.put(9, 7016);
        codeMap.put(10, 7017);
        codeMap.put(11, 7018);
        codeMap.put(12, 7008);
        codeMap.put(13, 7023);
        codeMap.put(14, 7002);
        codeMap.put(15, 7019);
        codeMap.put(16, 7031);
        codeMap.put(17, 7034);
        codeMap.put(18, 7034);
        codeMap.put(19, 7034);
        codeMap.put(20, 7034);
        codeMap.put(21, 7033);
        codeMap.put(22, 7051);
        codeMap.put(23, 7052);
        codeMap.put(24, 7053);
        codeMap.put(25, 7054);
        codeMap.put(26, 7056);
        codeMap.put(27, 7055);
        codeMap.put(28, 7057);
        codeMap.put(29, 7058);
        codeMap.put(30, 8503);
        codeMap.put(31, 8504);
        codeMap.put(32, 8099);
        codeMap.put(33, 8199);
        negativeCodeMap = new HashMap(50);
        // Keys here are negative codes. getGarnetorErrorCode reads only codeMap, so these entries
        // are not reached through it.
        negativeCodeMap.put(-4, 7031);
        negativeCodeMap.put(-5, 7034);
        negativeCodeMap.put(-8, 7034);
        negativeCodeMap.put(-19, 7008);
        negativeCodeMap.put(-34, 7034);
        negativeCodeMap.put(-82, 7008);
        negativeCodeMap.put(-84, 7008);
    }

    public static int getOpenSessionFailCode(int code) {
        // Asks the ConnectFailInfoManager singleton for the open-session fail code that matches
        // code, passing 12 as the last argument.
        return ConnectFailInfoManager.ConnectFailInfoManagerHolder.INSTANCE.getGarnetorFailCode(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), code, 12);
    }

    public static int getGarnetorErrorCode(int code) {
        // Integer.valueOf boxes code so it matches the boxed keys by value. Any code outside 1 to
        // 33, such as 0, 34 or a negative value, misses and falls through to return 0, a value no
        // table entry uses.
        Integer num = (Integer) codeMap.get(Integer.valueOf(code));
        if (num != null) {
            return num.intValue();
        }
        Log.w("Handoff-GarnetorErrorCodeConstants", "getGarnetorErrorCode unknown code");
        return 0;
    }

    // swaps each paired fail code (22/23, 26/27, 30/31); other codes pass through
    public static int getRetryErrorCode(int code) {
        // The swap acts on this translated value, not on code itself, so the result depends on
        // what ConnectFailInfoManager returns; a translated 24, for example, comes back unchanged
        // as 24.
        int openSessionFailCode = getOpenSessionFailCode(code);
        return openSessionFailCode == 22 ? 23 : openSessionFailCode == 23 ? 22 : openSessionFailCode == 26 ? 27 : openSessionFailCode == 27 ? 26 : openSessionFailCode == 30 ? 31 : openSessionFailCode == 31 ? 30 : openSessionFailCode;
    }
}
