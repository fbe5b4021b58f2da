/*
 * Picks the local device manager from the device type string read once at class load: only "PHONE"
 * yields the LocalDevicePhoneManager singleton, while an empty type, "PAD", "TV" or any other
 * value gets a new DeviceManager2(5).
 */
package app.trigger;

import android.text.TextUtils;
import android.util.Log;

import device.DeviceManager2;
import util.CommUtils;

public final class LocalDeviceFactory {
    public static final String deviceType = CommUtils.getDeviceType();

    public static DeviceManager2 createLocalDevice() {

        if (TextUtils.isEmpty(deviceType)) {
            Log.w("onehop-LocalDeviceFactory", "empty local device type");
            return new DeviceManager2(5);
        }

        String type = deviceType;
        int index = -1;
        // The switch matches on the string's hash code and the equals call confirms it, so two
        // strings sharing a hash cannot be confused; a miss leaves index at -1.
        switch (type.hashCode()) {
            case 2690:
                if (type.equals("TV")) {
                    index = 2;
                    break;
                }
                break;
            case 78963:
                if (type.equals("PAD")) {
                    index = 1;
                    break;
                }
                break;
            case 76105038:
                if (type.equals("PHONE")) {
                    index = 0;
                    break;
                }
                break;
            default:
                break;
        }

        if (index != 0) {
            Log.w("onehop-LocalDeviceFactory", "invalid local device type");
            return new DeviceManager2(5);
        } else {
            return LocalDevicePhoneManager.getInstance();
        }
    }
}
