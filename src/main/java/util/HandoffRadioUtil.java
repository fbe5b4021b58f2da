/*
 * Checks and switches on the Bluetooth and Wi-Fi radios. Each method looks up the default
 * Bluetooth adapter or the Wi-Fi system service on every call and reports a missing adapter or
 * service as false. Failures are logged rather than thrown.
 */
package util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.handoff2.TextHelper;

import app.handoff11.AppLogger;

import com.huawei.pcassistant.common.OneHopApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HandoffRadioUtil {

    public static final String TAG =
            TextHelper.appendSimpleName(HandoffRadioUtil.class, TextHelper.startBuilder("Handoff-"));

    /**
     * Returns true only when the hidden enableNoAutoConnect call returns Boolean true. A missing
     * adapter, a missing method, a non-Boolean result or a failed invoke all give false.
     */
    public static boolean enableBluetoothNoAutoConnect() {
        try {
            LogUtils.logInfo(TAG, "enableBluetoothNoAutoConnect");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // 通过反射调用隐藏接口
                Method method = bluetoothAdapter.getClass().getMethod("enableNoAutoConnect");
                Object invoke = method.invoke(bluetoothAdapter);
                if (invoke instanceof Boolean) {
                    return ((Boolean) invoke).booleanValue();
                }
                Log.e(TAG, "enableBluetoothNoAutoConnect: result not boolean");
                return false;
            }
            Log.e(TAG, "enableBluetoothNoAutoConnect: getDefaultAdapter is null");
            return false;
        } catch (NoSuchMethodException unused) {
            Log.e(TAG, "enableBluetoothNoAutoConnect: no such method");
            return false;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("enableBluetoothNoAutoConnect: failed for ");
            sb.append(e.getMessage());
            Log.e(TAG, sb.toString());
            return false;
        }
    }

    public static boolean enableWifi(Context context) {
        Object systemService = context.getSystemService("wifi");
        // instanceof is already false for null, so this rejects both a missing service and one of
        // another type.
        if (systemService == null || !(systemService instanceof WifiManager)) {
            AppLogger.info(TAG, "enableWifi: wifiManager == null");
            return false;
        }
        boolean isDone = false;
        // Returns the result of setWifiEnabled, which tells whether the request was accepted, not
        // that Wi-Fi is already on.
        if (((WifiManager) systemService).setWifiEnabled(true)) {
            isDone = true;
        }
        return isDone;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        AppLogger.info(TAG, "bluetoothAdapter == null");
        return false;
    }

    /**
     * True only when Wi-Fi is off and skip is false. Unlike checkRadioState, this does not check
     * themeContext for null, so themeContext must be set before calling.
     */
    public static boolean needsWifiEnable(boolean skip) {
        return !isWifiEnabled(OneHopApplication.themeContext) && !skip;
    }

    public static boolean isWifiEnabled(Context context) {
        Object systemService = context.getSystemService("wifi");
        if (systemService == null || !(systemService instanceof WifiManager)) {
            AppLogger.info(TAG, "isWifiEnabled: wifiManager == null");
            return false;
        }
        return ((WifiManager) systemService).isWifiEnabled();
    }

    /**
     * Logs whether Bluetooth and Wi-Fi are on, before a connection is started, and turns Bluetooth
     * on when it is off. Wi-Fi is left to the connection, which turns it on where the hotspot
     * coexistence allows.
     */
    public static void checkRadioState() {
        // A null themeContext is reported as Wi-Fi off instead of failing.
        boolean wifiOn = OneHopApplication.themeContext != null && isWifiEnabled(OneHopApplication.themeContext);
        AppLogger.info(TAG, "checkRadioState: bluetooth " + isBluetoothEnabled() + ", wifi " + wifiOn);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // enable() is called inside the log message, so the request happens as part of
            // building the log line, and its boolean result is what gets logged.
            AppLogger.info(TAG, "checkRadioState: enable bluetooth " + bluetoothAdapter.enable());
        }
    }
}
