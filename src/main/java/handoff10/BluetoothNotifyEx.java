/*
 * Fetches the platform BluetoothConnectionNotifyEx singleton by reflection, through its static
 * getInstanse method, and caches it in a static field. A failed lookup is logged and leaves the
 * field null, so the next call tries again.
 */
package handoff10;

import android.util.Log;

import app.handoff2.TextHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BluetoothNotifyEx {
    /**
     * Number of arguments ProxyHandler expects for an onConnectionNotify call.
     */
    public static final Integer argCount = 4;

    public static Object notifyInstance = null;

    public static Object getNotifyExInstance() {
        if (notifyInstance != null) {
            return notifyInstance;
        }

        try {
            Class<?> cls = Class.forName("android.bluetooth.BluetoothConnectionNotifyEx");
            Method method = cls.getMethod("getInstanse");
            notifyInstance = method.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodError | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("BluetoothStatusManager", TextHelper.startBuilder("getBluetoothConnectionNotifyExtInstance exception ")
                    .append(e.getLocalizedMessage()).toString());
        }

        return notifyInstance;
    }

    /**
     * 蓝牙连接回调接口
     */
    public interface ConnectionStatusCallback {
    }
}
