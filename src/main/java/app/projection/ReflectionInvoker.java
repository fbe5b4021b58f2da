/*
 * Wraps Java reflection so that callers get null instead of checked exceptions. findMethod looks
 * up a method declared directly on a class, and invokeMethod calls it statically. A null from
 * findMethod passes through invokeMethod as a logged no-op that returns null.
 */
package app.projection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * 投屏反射方法
 */
public final class ReflectionInvoker {
    public static final String LOG_TAG = TextHelper.appendSimpleName(ReflectionInvoker.class,
            TextHelper.startBuilder("VeldaLin: "));

    /**
     * find method
     *
     * @param className  className
     * @param methodName methodName
     * @param paramTypes paramTypes
     * @return find method result
     */
    public static Method findMethod(Class<?> className, String methodName, Class<?>... paramTypes) {
        try {
            // getDeclaredMethod finds methods declared on this class only, including non-public
            // ones, but not inherited ones.
            return className.getDeclaredMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, SinkLogHelper.concatStrings(
                    "Failed to get declare method. No such method: ", methodName));
            return null;
        }
    }

    /**
     * invoke method
     *
     * @param method  invoke method
     * @param parmars parmars
     * @return invoke result
     */
    public static Object invokeMethod(Method method, Object... parmars) {
        if (method == null) {
            Log.w(LOG_TAG, "Failed to invoke method. Method is null.");
            return null;
        }

        try {
            // The null receiver means only static methods can be called; an instance method would
            // throw NullPointerException, which is not caught here.
            return method.invoke(null, parmars);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            // Access errors and exceptions thrown by the target both return null, which looks the
            // same as a method that returned null or void.
            Log.e(LOG_TAG, "Occur exception when invoking method.");
            return null;
        }
    }
}
