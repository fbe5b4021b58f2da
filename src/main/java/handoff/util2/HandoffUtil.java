/*
 * Holds static helpers: a log tag built from a fixed prefix plus the class name, UTF-8 encoding
 * that tolerates null input, and three predicates that sort an integer stage into one of three
 * groups.
 */
package handoff.util2;

import app.handoff2.TextHelper;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * Handoff 工具函数
 *
 */
public final class HandoffUtil {
    public static final String logTag = TextHelper.appendSimpleName(HandoffUtil.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * Null and empty input both give a zero-length array instead of throwing.
     */
    public static byte[] toUtf8Bytes(String text) {
        if (TextUtils.isEmpty(text)) {
            return new byte[0];
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The three stage groups share no value, so at most one predicate is true; stages such as 3 or
     * 5 match none.
     */
    public static boolean isStateFirst(int stage) {
        return stage == 0 || stage == 6 || stage == 8 || stage == 11;
    }

    public static boolean isStateSecond(int stage) {
        return stage == 1 || stage == 7 || stage == 9 || stage == 12;
    }

    public static boolean isStateThird(int stage) {
        return stage == -1 || stage == 2 || stage == 4 || stage == 10 || stage == 13;
    }
}
