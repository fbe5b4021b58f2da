/*
 * Static helpers that query Android Bluetooth and audio output state and change Bluetooth
 * behaviour through non-public framework methods. The four query methods read either the default
 * BluetoothAdapter or the AudioManager's output device list. They return false when the context,
 * adapter or device they need is null, rather than throwing. The three setters look up a method by
 * name on the runtime class of the adapter or profile proxy, make it accessible and invoke it.
 * They turn a Boolean return into the result and log any reflection failure. Apart from the log
 * tag, the methods share no state.
 */
package app.bluetooth;

import app.handoff2.TextHelper;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import util.LogUtils;

/**
 * This is the Bluetooth utility class.
 *
 */
public final class BluetoothUtil {
    /**
     * Log tag shared by every log call in this class.
     */
    public static final String TAG = TextHelper.appendSimpleName(BluetoothUtil.class,
        TextHelper.startBuilder("handoff-"));

    /**
     * Is bluetooth enabled.
     *
     * @return true if bluetooth enabled
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, so that case reports
        // Bluetooth as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "adapter is null");
            return false;
        }
        int state = adapter.getState();
        LogUtils.checkModuleLoggable(TAG);
        // Only STATE_ON counts, so transitional states such as STATE_TURNING_ON report false.
        return state == BluetoothAdapter.STATE_ON;
    }

    /**
     * Is bluetooth headset or speakers connected.
     *
     * @param context - used to get the audio service.
     * @return true if bluetooth audio connected
     */
    public static boolean isBluetoothAudioConnected(Context context) {
        if (context == null) {
            Log.e(TAG, "isBluetoothOn context is null !");
            return false;
        }
        Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
        // instanceof also rejects a null service, so a missing audio service falls through to
        // false.
        if (systemService instanceof AudioManager) {
            AudioDeviceInfo[] devices =
                ((AudioManager) systemService).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : devices) {
                // A2DP covers media output and SCO covers call audio. Either one among the current
                // outputs counts as connected, and the loop returns at the first match.
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is current device paired.
     *
     * @param device - Bluetooth device.
     * @return true if current device paired
     */
    public static boolean isDevicePaired(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "isPaired adapter is null !");
            return false;
        }
        // A disabled adapter reports the device as not paired, even if it is bonded, without
        // reading its bond state.
        if (!adapter.isEnabled()) {
            return false;
        }
        if (device == null) {
            return false;
        }
        LogUtils.checkModuleLoggable(TAG);
        // BOND_BONDING counts as not paired, so only a completed bond returns true.
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Is wired headset connected.
     *
     * @param context - used to get the audio service.
     * @return true if wired headset connected
     */
    public static boolean isWiredHeadsetConnected(Context context) {
        if (context == null) {
            LogUtils.logInfo(TAG, "isWiredHeadsetOn context is null !");
            return false;
        }
        Object systemService = context.getSystemService(Context.AUDIO_SERVICE);
        boolean isConnected = false;
        if (systemService != null && systemService instanceof AudioManager) {
            AudioDeviceInfo[] devices =
                ((AudioManager) systemService).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo deviceInfo : devices) {
                // Null entries in the device array are skipped.
                if (deviceInfo != null) {
                    int type = deviceInfo.getType();
                    // USB headsets, USB devices and USB accessories count as wired outputs
                    // alongside analog headsets and headphones.
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == AudioDeviceInfo.TYPE_USB_ACCESSORY) {
                        // The loop keeps scanning after a match. The flag only ever moves from
                        // false to true, so later entries cannot undo it.
                        isConnected = true;
                    }
                }
            }
        } else {
            // Reached when the service is null or is not an AudioManager, so the result stays
            // false.
            LogUtils.logInfo(TAG, "isWiredHeadsetOn systemService is not instance of AudioManager!");
        }
        return isConnected;
    }

    /**
     * Set bluetooth a2dp active device.
     *
     * @param a2dp a2dp
     * @param device bluetooth device
     * @return boolean
     */
    public static boolean setA2dpActiveDevice(BluetoothA2dp a2dp, BluetoothDevice device) {
        if (a2dp == null) {
            Log.e(TAG, "reflectA2dpSetActiveDevice bluetoothA2dp is null !");
            return false;
        }
        boolean result = false;
        try {
            // getDeclaredMethod searches only the proxy's runtime class, not its superclasses. If
            // the name or parameter type does not match, it throws NoSuchMethodException, which
            // the catch below turns into a false result.
            Method method =
                a2dp.getClass().getDeclaredMethod("setActiveDevice", BluetoothDevice.class);
            if (method != null) {
                // setAccessible lets invoke reach a method that is not public.
                method.setAccessible(true);
                // The device is passed through as given, including null.
                Object object = method.invoke(a2dp, device);
                // A null or non-Boolean return value leaves the result false.
                if (object instanceof Boolean) {
                    result = (Boolean) object;
                } else {
                    LogUtils.logInfo(TAG, "reflectA2dpSetActiveDevice object is not instanceof !");
                }
                LogUtils.logInfo(TAG, "reflectA2dpSetActiveDevice result:" + result);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            // Reflection failures are logged and swallowed. An exception thrown inside the target
            // method arrives wrapped in InvocationTargetException.
            Log.e(TAG, TextHelper.startBuilder("reflectA2dpSetActiveDevice e:").append(e.getMessage()).toString());
        }
        return result;
    }

    /**
     * Enable bluetooth without auto connect.
     */
    public static void enableAdapterNoAutoConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "adapter null");
            return;
        }
        try {
            // The method is looked up with no parameters. Its Boolean outcome is only logged,
            // because this method returns nothing to its caller.
            Method method = adapter.getClass().getDeclaredMethod("enableNoAutoConnect");
            if (method != null) {
                method.setAccessible(true);
                Object object = method.invoke(adapter);
                boolean result = false;
                if (object instanceof Boolean) {
                    result = (Boolean) object;
                } else {
                    LogUtils.logInfo(TAG, "reflectEnableNoAutoConnect object is not instanceof !");
                }
                LogUtils.logInfo(TAG, "reflectEnableNoAutoConnect result:" + result);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(TAG, TextHelper.startBuilder("reflectEnableNoAutoConnect e:").append(e.getMessage()).toString());
        }
    }

    /**
     * Set bluetooth headset active device.
     *
     * @param headset headset
     * @param device bluetooth device
     * @return boolean
     */
    public static boolean setHeadsetActiveDevice(BluetoothHeadset headset, BluetoothDevice device) {
        if (headset == null) {
            Log.e(TAG, "reflectHeadsetSetActiveDevice headset is null !");
            return false;
        }
        boolean result = false;
        try {
            // Uses the same reflective pattern as setA2dpActiveDevice, applied to the headset
            // proxy's runtime class.
            Method method =
                headset.getClass().getDeclaredMethod("setActiveDevice", BluetoothDevice.class);
            if (method != null) {
                method.setAccessible(true);
                Object object = method.invoke(headset, device);
                if (object instanceof Boolean) {
                    result = (Boolean) object;
                } else {
                    LogUtils.logInfo(TAG, "reflectHeadsetSetActiveDevice object is not instanceof !");
                }
                LogUtils.logInfo(TAG, "reflectHeadsetSetActiveDevice result:" + result);
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.e(TAG, TextHelper.startBuilder("reflectHeadsetSetActiveDevice e:").append(e.getMessage()).toString());
        }
        // False on any failure path, including a missing method, a failed invoke or a non-Boolean
        // return.
        return result;
    }

}
