/*
 * Holds a static lookup from one integer error code to another, filled by an anonymous HashMap
 * subclass.
 */
package handoff10;

import java.util.HashMap;

public final class ErrorCodeMap {
    // 错误码映射表
    public static final HashMap<Integer, Integer> ERROR_CODE_MAP = new HashMap<Integer, Integer>() {{
        put(4, 3);
        put(82, 2);
        put(84, 15);
        put(85, 2);
        put(-103, 2);
    }};
}
