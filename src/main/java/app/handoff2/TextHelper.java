/*
 * Stateless static helpers, mostly for joining strings and logging. Builder variants append to the
 * caller's StringBuilder and then return it, convert it or log it, while String variants
 * concatenate. The log helpers differ in level and in whether they call android.util.Log directly
 * or go through LogUtils. A few unrelated helpers sit alongside: a handler map entry, a float
 * linear mapping, a synchronized list, UTF-8 bytes and a coroutine dispatcher factory iterator.
 */
package app.handoff2;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;

import app.handoff.message2.HandoffShareScreenHandler;
import util.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class TextHelper {
    /**
     * Stores a new HandoffShareScreenHandler for manager and type under key, replacing any handler
     * already there. It returns result unchanged so the call can be used inside an expression.
     */
    public static Integer putHandlerEntry(HandoffShareScreenManagerNew manager, int type, HashMap map, Integer key, int result) {
        map.put(key, new HandoffShareScreenHandler(manager, type));
        return result;
    }

    public static String appendExceptionLabel(RecyclerView param, StringBuilder sb) {
        return sb.append(param.exceptionLabel()).toString();
    }

    /**
     * A null message is appended as the text "null", as StringBuilder.append does for a null
     * String.
     */
    public static String appendExceptionMessage(IOException e, StringBuilder sb) {
        return sb.append(e.getMessage()).toString();
    }

    public static String appendSimpleName(Class param, StringBuilder builder) {
        return builder.append(param.getSimpleName()).toString();
    }

    /**
     * Plain concatenation with the int in decimal: ("index=", 3) gives "index=3".
     */
    public static String concatStringInt(String str, int i) {
        return str + i;
    }

    public static String concatStringIntString(String str, int i, String str2) {
        return str + i + str2;
    }

    public static String concatThreeStrings(String param1, String param2, String param3) {
        return param1 + param2 + param3;
    }

    /**
     * Returns a new builder already holding str, so callers can chain further appends before
     * toString.
     */
    public static StringBuilder startBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * Returns the builder rather than a String, so the caller can keep appending.
     */
    public static StringBuilder buildFiveParts(String str, int i, String str3, int i3, String str4) {
        StringBuilder builder = new StringBuilder();
        builder.append(str);
        builder.append(i);
        builder.append(str3);
        builder.append(i3);
        builder.append(str4);
        return builder;
    }

    public static StringBuilder buildStringIntString(String str, int i, String str3) {
        StringBuilder builder = new StringBuilder();
        builder.append(str);
        builder.append(i);
        builder.append(str3);
        return builder;
    }

    public static StringBuilder buildThreeStrings(String param1, String param2, String param3) {
        StringBuilder builder = new StringBuilder();
        builder.append(param1);
        builder.append(param2);
        builder.append(param3);
        return builder;
    }

    /**
     * Each single call on the returned list is synchronized, but iterating it still needs the
     * caller to hold the list's lock.
     */
    public static List synchronizedArrayList() {
        return Collections.synchronizedList(new ArrayList());
    }

    /**
     * Appends to the caller's builder, which stays changed afterwards, then logs through
     * LogUtils.logFileTransportError.
     */
    public static void logIoException(IOException e, StringBuilder builder) {
        builder.append(e.getMessage());
        LogUtils.logFileTransportError(builder.toString());
    }

    public static void logIoExceptionTag(IOException e, StringBuilder builder, String tag) {
        builder.append(e.getMessage());
        Log.e(tag, builder.toString());
    }

    public static void logDebugStringInt(String text, int value, String tag) {
        LogUtils.logInfo(tag, text + value);
    }

    /**
     * Joins the four values into one info message; the last argument is the tag.
     */
    public static void logDebugFiveParts(String p1, int p2, String p3, int p4, String tag) {
        LogUtils.logInfo(tag, p1 + p2 + p3 + p4);
    }

    public static void logDebugStrings(String first, String second, String tag) {
        LogUtils.logInfo(tag, first + second);
    }

    /**
     * The warn and error variants call Log.w or Log.e directly, while the debug variants go
     * through LogUtils.logInfo.
     */
    public static void logWarnBuilderInt(StringBuilder builder, int value, String tag) {
        builder.append(value);
        Log.w(tag, builder.toString());
    }

    public static void logWarnStringInt(String text, int value, String tag) {
        Log.w(tag, text + value);
    }

    public static void logErrorStrings(String first, String second, String tag) {
        Log.e(tag, first + second);
    }

    public static void logWarnStrings(String first, String second, String tag) {
        Log.w(tag, first + second);
    }

    public static void logErrorBuilderInt(StringBuilder builder, int value, String tag) {
        builder.append(value);
        Log.e(tag, builder.toString());
    }

    /**
     * The string's UTF-8 bytes, as sent on the channel.
     */
    public static byte[] toBytes(String str) {
        // "a中" gives 4 bytes: 1 for the ASCII letter and 3 for the other char.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static void logDebugBuilderBoolean(StringBuilder builder, boolean value, String tag) {
        builder.append(value);
        LogUtils.logInfo(tag, builder.toString());
    }

    public static void logDebugBuilderLong(StringBuilder builder, long value, String tag) {
        builder.append(value);
        LogUtils.logInfo(tag, builder.toString());
    }

    /**
     * Unlike logDebugStringInt, this calls Log.i directly instead of going through LogUtils.
     */
    public static void logInfoStringInt(String text, int value, String tag) {
        Log.i(tag, text + value);
    }

    /**
     * Linear map: f = 5 with offset 2, scale 3 and base 1 gives 3 * (5 - 2) + 1 = 10.
     */
    public static float scaleAndOffset(float f, float offset, float scale, float base) {
        return scale * (f - offset) + base;
    }

    public static void logDebugBuilderInt(StringBuilder builder, int value, String tag) {
        builder.append(value);
        LogUtils.logInfo(tag, builder.toString());
    }

    /**
     * Returns an iterator over one AndroidDispatcherFactory. Any Throwable while building it is
     * rethrown as ServiceConfigurationError, keeping the same message and cause.
     */
    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable throwable) {
            throw new ServiceConfigurationError(throwable.getMessage(), throwable);
        }
    }
}
