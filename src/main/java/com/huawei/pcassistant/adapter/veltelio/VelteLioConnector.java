/*
 * Tells a platform manager class, reached by reflection, whether the link to the peer is up, and
 * returns its boolean answer. The connector is a lazily created singleton with no state of its
 * own. Any reflection failure is logged and reported as false.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.util.Log;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.lang.reflect.InvocationTargetException;

public final class VelteLioConnector {
    public static VelteLioConnector instance;
    public static final String TAG = TextHelper.appendSimpleName(VelteLioConnector.class, TextHelper.startBuilder("Handoff-mw-"));

    public static synchronized VelteLioConnector getInstance() {
        if (instance == null) {
            instance = new VelteLioConnector();
        }
        return instance;
    }

    /**
     * Calls the static notifyConnectionState(boolean, boolean) with a null receiver. The result is
     * true only when that call returns Boolean.TRUE. A non-Boolean return, a missing class or
     * method, an access failure or an exception thrown inside the call all give false. The source
     * manager passes (false, true) when the sink reports support and (false, false) when the sink
     * channel is lost.
     */
    public final boolean setConnectionState(boolean stateFlag, boolean connect) {
        LogUtils.logInfo(TAG, connect ? "start to connect services" : "stop to connectService");
        ClassLoader classLoader = VelteLioConnector.class.getClassLoader();
        boolean result = false;
        if (classLoader != null) {
            try {
                Object returnValue = classLoader.loadClass("com.huawei.android.magicwin.HwVelteLioManagerEx").getMethod("notifyConnectionState", Boolean.TYPE, Boolean.TYPE).invoke(null, Boolean.valueOf(stateFlag), Boolean.valueOf(connect));
                if (returnValue instanceof Boolean) {
                    result = ((Boolean) returnValue).booleanValue();
                }
                LogUtils.logInfo(TAG, "the phone connect statue method return is " + result);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, TextHelper.startBuilder("ClassNotFoundException : ").append(e.getMessage()).toString());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, TextHelper.startBuilder("NoSuchMethodException : ").append(e.getMessage()).toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, TextHelper.startBuilder("IllegalAccessException : ").append(e.getMessage()).toString());
            } catch (InvocationTargetException e) {
                // The target exception is the one thrown inside notifyConnectionState itself.
                Log.e(TAG, TextHelper.startBuilder("InvocationTargetException : ").append(e.getTargetException().getMessage()).toString());
            }
        } else {
            LogUtils.logInfo(TAG, "the classLoader is null");
        }
        return result;
    }
}
