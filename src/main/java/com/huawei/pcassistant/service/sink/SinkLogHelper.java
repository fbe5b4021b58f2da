/*
 * Builds log messages by appending ints, chars and strings onto caller-supplied StringBuilders or
 * into fresh strings, and writes some of them under a caller-given tag through android.util.Log or
 * LogUtils. The builder helpers change the passed builder in place, so the caller's builder keeps
 * every appended part after the call. A separate helper returns an iterator over one Android
 * coroutine exception pre-handler.
 */
package com.huawei.pcassistant.service.sink;

import android.util.Log;


import handoff4.PadCommonUtils;


import util.LogUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import org.json.JSONException;

/**
 * Static helpers that assemble log text and log it.
 */
public final class SinkLogHelper {
    public static String concatStrings(String first, String second) {
        // String.valueOf turns a null first into "null", and concatenation also turns a null
        // second into "null".
        return String.valueOf(first) + second;
    }

    /**
     * Returns the whole builder contents, not just the appended part; for example, a builder
     * holding "id=" with 5 and ';' gives "id=5;".
     */
    public static String appendIntAndChar(StringBuilder sb, int value, char c) {
        sb.append(value);
        sb.append(c);
        return sb.toString();
    }

    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String appendExceptionMessage(JSONException e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static StringBuilder newBuilderWith(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }

    public static void logErrorWithCode(String message, int code, String tag) {
        // Logs at error level through Log directly; for example, ("fail code ", 3) logs "fail code
        // 3".
        Log.e(tag, String.valueOf(message) + code);
    }

    public static void appendAndLogEncoded(String value, StringBuilder sb, String tag) {
        // The value goes through PadCommonUtils.maskMiddle before it is appended, and the whole
        // builder text is what gets logged.
        sb.append(PadCommonUtils.maskMiddle(value));
        LogUtils.logInfo(tag, sb.toString());
    }

    public static void logStringAndFlag(String message, boolean flag, String tag) {
        LogUtils.logInfo(tag, String.valueOf(message) + flag);
    }

    public static void appendAndLogInfo(StringBuilder sb, int value, String tag) {
        sb.append(value);
        // Logs at info level through Log directly rather than through LogUtils.
        Log.i(tag, sb.toString());
    }

    public static void appendFiveParts(StringBuilder sb, int first, String second, int third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    public static void appendStringCharString(StringBuilder sb, String first, char separator, String second) {
        sb.append(first);
        sb.append(separator);
        sb.append(second);
    }

    public static void appendAndLog(StringBuilder sb, String text, String tag) {
        sb.append(text);
        LogUtils.logInfo(tag, sb.toString());
    }

    public static Iterator serviceIterator() {
        try {
            // The list from Arrays.asList is fixed-size, so calling remove on this iterator throws
            // UnsupportedOperationException.
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            // Any Throwable from building the handler is rethrown as a ServiceConfigurationError
            // that keeps the original message and cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
