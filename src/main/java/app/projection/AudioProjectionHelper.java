/*
 * Calls four static methods of AudioManagerEx through reflection, so this class compiles and loads
 * even where those methods are absent. Each method looks up its target with
 * ReflectionInvoker.findMethod, invokes it without a receiver, logs the raw result and converts it
 * to a primitive. It falls back to -1 or false when the lookup, the call or the type check fails.
 */
package app.projection;

import com.huawei.android.media.AudioManagerEx;

import java.lang.reflect.Method;

import app.handoff2.TextHelper;

import util.LogUtils;

/**
 * AudioProjection
 */
public final class AudioProjectionHelper {

    /**
     * Built once at class load from the fixed prefix and this class's simple name.
     */
    public static final String LOG_TAG = TextHelper.appendSimpleName(AudioProjectionHelper.class,
            TextHelper.startBuilder("VeldaLin : "));

    /**
     * reflect invoke getForceNone
     *
     * @return getForceNone result, -1 on failure
     */
    public static int getForceNone() {
        // Null when AudioManagerEx declares no such method; invokeMethod then returns null without
        // calling anything.
        Method targetMethod = ReflectionInvoker.findMethod(AudioManagerEx.class,
                "getForceNone");

        // AudioManagerEx.getForceNone()
        Object invokeStatus = ReflectionInvoker.invokeMethod(targetMethod);
        LogUtils.logInfo(LOG_TAG, "getForceNone invokeStatus = " + invokeStatus);
        // Any non-Integer result, including null, becomes -1, so a failure cannot be told apart
        // from a real -1 result.
        return (invokeStatus instanceof Integer) ? (int) invokeStatus : -1;
    }

    /**
     * reflect invoke getUsageForProjectionMode
     *
     * @return usage for projection mode, -1 on failure
     */
    public static int getUsageForProjectionMode() {
        Method targetMethod = ReflectionInvoker.findMethod(AudioManagerEx.class,
                "getUsageForProjectionMode");

        // AudioManagerEx.getUsageForProjectionMode()
        Object invokeStatus = ReflectionInvoker.invokeMethod(targetMethod);
        LogUtils.logInfo(LOG_TAG, "getUsageForProjectionMode invokeStatus = " + invokeStatus);
        return (invokeStatus instanceof Integer) ? (int) invokeStatus : -1;
    }


    /**
     * invoke forceUse
     *
     * @param usage usage
     * @param mediaPlayer mediaPlayer
     *
     * @return bool
     */
    public static boolean setForceUse(int usage, int mediaPlayer) {
        // The parameter types must match the declared signature exactly as two primitive ints;
        // Integer.class would not be found.
        Method targetMethod = ReflectionInvoker.findMethod(AudioManagerEx.class,
                "setForceUse", int.class, int.class);

        // AudioManagerEx.setForceUse(usage, mediaPlayer)
        Object invokeStatus = ReflectionInvoker.invokeMethod(targetMethod, usage, mediaPlayer);
        LogUtils.logInfo(LOG_TAG, "setForceUse invokeStatus = " + invokeStatus);
        // A null or non-Boolean result reads as false, the same as a call that returned false.
        return invokeStatus instanceof Boolean ? (boolean) invokeStatus : false;
    }


    /**
     * audio manager class set projection mode
     *
     * @param mode projection mode
     * @return result, false on failure
     */
    public static boolean setProjectionMode(int mode) {
        Method targetMethod = ReflectionInvoker.findMethod(AudioManagerEx.class,
                "setProjectionMode", int.class);
        // AudioManagerEx.setProjectionMode()
        Object invokeStatus = ReflectionInvoker.invokeMethod(targetMethod, mode);
        LogUtils.logInfo(LOG_TAG, "setProjectionMode invokeStatus = " + invokeStatus);
        return invokeStatus instanceof Boolean ? (boolean) invokeStatus : false;
    }

}
