package com.huawei.pcassistant.service.sink;

import android.util.Log;

import auth.AuthDispatcher;
import handoff.auth.HandoffMessageHandler;

import handoff4.PadCommonUtils;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffMessageConsumer;
import app.handoff12.HandoffMessageHandler2;

import util.LogUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

import org.json.JSONException;

/**
 * Static helpers that register message handlers under a key and assemble log text.
 */
public final class SinkLogHelper {
    /**
     * The handler gets the same map and handlerId. The boxed result is returned so callers can use
     * the registration as an expression value.
     */
    public static Integer putCallbackEntry(AuthDispatcher.HandlerMap handlerMap, int handlerId, Integer key, int result) {
        handlerMap.put(key, new HandoffMessageHandler(handlerMap, handlerId));
        return Integer.valueOf(result);
    }

    public static Integer putMessageEntry(HandoffConnMgr.MessageRegistry.HandoffHandlerHolder handoffHandlerHolder, int handlerId, Integer key, int result) {
        handoffHandlerHolder.put(key, new HandoffMessageConsumer(handoffHandlerHolder, handlerId));
        return Integer.valueOf(result);
    }

    /**
     * Unlike putMessageEntry, the handler is bound to the connection manager rather than to the
     * holder it is stored in.
     */
    public static Integer putNestedEntry(HandoffConnMgr handoffConnMgr, int handlerId, HandoffConnMgr.MessageRegistry.HandoffHandlerHolder handoffHandlerHolder, Integer key, int result) {
        handoffHandlerHolder.put(key, new HandoffMessageHandler2(handoffConnMgr, handlerId));
        return Integer.valueOf(result);
    }

    public static String concatStrings(String first, String second) {
        // String.valueOf turns a null first into "null", and concatenation does the same for a
        // null second.
        return String.valueOf(first) + second;
    }

    public static String appendIntAndChar(StringBuilder sb, int i, char c) {
        sb.append(i);
        sb.append(c);
        return sb.toString();
    }

    public static String appendIntAndString(StringBuilder sb, int i, String suffix) {
        sb.append(i);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * A null exception message is appended as "null".
     */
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
        Log.e(tag, String.valueOf(message) + code);
    }

    public static void appendAndLogEncoded(String value, StringBuilder sb, String tag) {
        // The value is masked with maskMiddle before it is appended and logged.
        sb.append(PadCommonUtils.maskMiddle(value));
        LogUtils.logInfo(tag, sb.toString());
    }

    public static void logStringAndFlag(String message, boolean flag, String tag) {
        LogUtils.logInfo(tag, String.valueOf(message) + flag);
    }

    public static void appendAndLogInfo(StringBuilder sb, int value, String tag) {
        sb.append(value);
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

    /**
     * Returns a single-element iterator holding an AndroidExceptionPreHandler. Any failure while
     * building it is rethrown as ServiceConfigurationError, keeping the cause.
     */
    public static Iterator serviceIterator() {
        try {
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
