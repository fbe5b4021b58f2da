/*
 * Static string and logging helpers. Most of them concatenate strings, ints, longs or booleans, or
 * append to a caller's StringBuilder, and write the result to android.util.Log or to LogUtils
 * under a tag passed as the last argument. Callers typically start a chain with startBuilder,
 * append pieces and finish with toString or one of the builder-taking log methods. A few helpers
 * stand apart: registering a share-screen handler in a map, UTF-8 encoding, a linear scale, a
 * synchronized list and a fixed dispatcher-factory iterator. No state is kept between calls.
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
     * Puts a new HandoffShareScreenHandler for manager and type into map under key, then returns
     * result unchanged, whatever was stored or replaced, so a caller can use the call as an
     * expression.
     */
    public static Integer putHandlerEntry(HandoffShareScreenManagerNew manager, int type, HashMap map, Integer key, int result) {
        map.put(key, new HandoffShareScreenHandler(manager, type));
        return result;
    }

    public static String appendExceptionLabel(RecyclerView param, StringBuilder sb) {
        return sb.append(param.exceptionLabel()).toString();
    }

    public static String appendExceptionMessage(IOException e, StringBuilder sb) {
        return sb.append(e.getMessage()).toString();
    }

    public static String appendSimpleName(Class param, StringBuilder builder) {
        return builder.append(param.getSimpleName()).toString();
    }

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
     * Returns a fresh builder already holding str; the log calls in this package append to it and
     * then call toString.
     */
    public static StringBuilder startBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * Appends the five parts in argument order with no separators: ("a", 1, "b", 2, "c") gives
     * "a1b2c".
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
     * Each call wraps a new list. As documented for Collections.synchronizedList, single calls are
     * synchronized, but iteration still needs the caller to hold the list's lock.
     */
    public static List synchronizedArrayList() {
        return Collections.synchronizedList(new ArrayList());
    }

    /**
     * Unlike the tagged variants, this one writes through LogUtils.logFileTransportError, which
     * takes no tag.
     */
    public static void logIoException(IOException e, StringBuilder builder) {
        builder.append(e.getMessage());
        LogUtils.logFileTransportError(builder.toString());
    }

    public static void logIoExceptionTag(IOException e, StringBuilder builder, String str) {
        builder.append(e.getMessage());
        Log.e(str, builder.toString());
    }

    public static void logDebugStringInt(String str, int i, String str3) {
        LogUtils.logInfo(str3, str + i);
    }

    /**
     * The last argument is the tag and the other four are joined in order: ("n=", 3, ", m=", 4,
     * "T") logs "n=3, m=4" under tag "T".
     */
    public static void logDebugFiveParts(String p1, int p2, String p3, int p4, String param5) {
        LogUtils.logInfo(param5, p1 + p2 + p3 + p4);
    }

    public static void logDebugStrings(String param1, String param2, String param3) {
        LogUtils.logInfo(param3, param1 + param2);
    }

    /**
     * The Warn and Error helpers call android.util.Log directly, while the Debug helpers go
     * through LogUtils.logInfo.
     */
    public static void logWarnBuilderInt(StringBuilder builder, int i, String str2) {
        builder.append(i);
        Log.w(str2, builder.toString());
    }

    public static void logWarnStringInt(String str, int i, String str2) {
        Log.w(str2, str + i);
    }

    public static void logErrorStrings(String param1, String param2, String param3) {
        Log.e(param3, param1 + param2);
    }

    public static void logWarnStrings(String param1, String param2, String param3) {
        Log.w(param3, param1 + param2);
    }

    public static void logErrorBuilderInt(StringBuilder builder, int i, String str2) {
        builder.append(i);
        Log.e(str2, builder.toString());
    }

    /**
     * The string's UTF-8 bytes, as sent on the channel.
     */
    public static byte[] toBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static void logDebugBuilderBoolean(StringBuilder builder, boolean z, String str2) {
        builder.append(z);
        LogUtils.logInfo(str2, builder.toString());
    }

    public static void logDebugBuilderLong(StringBuilder builder, long j, String str2) {
        builder.append(j);
        LogUtils.logInfo(str2, builder.toString());
    }

    public static void logInfoStringInt(String param1, int param2, String param3) {
        Log.i(param3, param1 + param2);
    }

    /**
     * Computes scale * (f - offset) + base; for f = 5, offset = 1, scale = 2, base = 3 the result
     * is 2 * 4 + 3 = 11.
     */
    public static float scaleAndOffset(float f, float offset, float scale, float base) {
        return scale * (f - offset) + base;
    }

    public static void logDebugBuilderInt(StringBuilder builder, int i, String str2) {
        builder.append(i);
        LogUtils.logInfo(str2, builder.toString());
    }

    /**
     * Returns an iterator over a single AndroidDispatcherFactory. Any Throwable raised while
     * building it is rethrown as ServiceConfigurationError, the error type java.util.ServiceLoader
     * uses for provider failures.
     */
    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable throwable) {
            throw new ServiceConfigurationError(throwable.getMessage(), throwable);
        }
    }
}
