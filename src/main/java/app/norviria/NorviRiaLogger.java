/*
 * Writes info-level HiLog records, joining varargs into one line and masking long
 * underscore-delimited tokens in long messages. Static setup reads hidden android.util.Log flags
 * by reflection, which isLogEnabled combines with the tag's loggable level.
 */
package app.norviria;

import android.util.Log;

import com.huawei.android.app.HiLog;

public final class NorviRiaLogger {
    public static final BuilderHolder builderCache = new BuilderHolder();
    public static boolean hwModuleLogEnabled;

    static final class BuilderHolder extends ThreadLocal<StringBuilder> {
        @Override
        public final StringBuilder initialValue() {
            return new StringBuilder(16);
        }
    }

    static {
        try {
            // Read the hidden HWModuleLog flag from android.util.Log via reflection
            hwModuleLogEnabled = Log.class.getDeclaredField("HWModuleLog").getBoolean(Log.class);
            isLogEnabled();
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            // If either reflective read fails, hwModuleLogEnabled keeps its default false.
            HiLog.e(218115329, "NorviRiaBug", false, "exception occurred when init Logger params", new Object[0]);
        }
    }

    public static void logInfo(String content, Object... cParams) {
        if (cParams.length == 0) {
            HiLog.i(218115329, content, false, "NULL", new Object[0]);
            return;
        }
        StringBuilder stringBuilder = builderCache.get();
        // The per-thread builder is reused, so clearing it keeps earlier text out.
        stringBuilder.setLength(0);
        int length = cParams.length;
        for (int i = 0; i < length; i++) {
            stringBuilder.append(cParams[i]);
        }
        // Tabs and line breaks become four spaces, so "a\nb" logs as one line "a    b".
        String temp = stringBuilder.toString().replaceAll("\t|\r|\n", "    ");
        // Only messages of 100 or more characters are scanned; an underscore-wrapped run of 36 to
        // 50 such characters becomes _******_.
        if (temp.length() >= 100) {
            // Mask long token-like segments in lengthy messages
            temp = temp.replaceAll("_[-=+$a-zA-Z0-9]{36,50}_", "_******_");
        }
        HiLog.i(218115329, content, false, temp, new Object[0]);
    }

    public static boolean isLogEnabled() throws IllegalAccessException, NoSuchFieldException {
        // Level 3 is Log.DEBUG; the HWLog flag alone suffices, otherwise both the module flag and
        // DEBUG loggability are needed.
        boolean hasHwModuleLogEnable = hwModuleLogEnabled && Log.isLoggable("NorviRiaBug", 3);
        if (Log.class.getDeclaredField("HWLog").getBoolean(Log.class) || hasHwModuleLogEnable) {
            return true;
        }
        return false;
    }
}
