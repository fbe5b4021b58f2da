package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Each paired device is one newline-joined string in a string set. Field 0 is the device id,
 * matched ignoring case. Lookups iterate a HashSet, so when several entries share an id, which one
 * is used is not fixed.
 */
public final class PairedDeviceStore {
    /**
     * Store paired device details.
     *
     * @param devId         the id of device
     * @param deviceType    the device type
     * @param macAddress    the mac address
     * @param credibleValue the credible value
     * @param deviceName    the name of device
     * @param cloudId       cloud loginInfo id
     * @param accountType   the account type
     * @param userId        user id
     */
    public static void addPairedDevice(String devId, int deviceType, String macAddress,
                                       int credibleValue, String deviceName, String cloudId, int accountType,
                                       String userId) {
        final Context ctx = OneHopApplication.themeContext;
        final SharedPreferences sharedPreferences = ctx
                .getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final Set<String> pairedDevInfo = sharedPreferences
                .getStringSet("key_jwh_paired_device_info", new HashSet<>());
        // Edits a copy so the set returned by getStringSet is not changed in place.
        final Set<String> devInfo = new HashSet<>(pairedDevInfo);
        final String sep = "\n";
        // fields joined by newlines, in parameter order
        final StringBuilder devInfoSb = new StringBuilder();
        // Resulting indices: 0 devId, 1 deviceType, 2 macAddress, 3 credibleValue, 4 deviceName, 5
        // cloudId, 6 accountType, 7 userId. A field containing a newline would shift every later
        // index.
        devInfoSb.append(devId).append(sep)
                .append(deviceType).append(sep)
                .append(macAddress).append(sep)
                .append(credibleValue).append(sep)
                .append(deviceName).append(sep)
                .append(cloudId).append(sep)
                .append(accountType).append(sep)
                .append(userId);
        // Existing entries for the same devId are not replaced. Different field values add a
        // second entry, while an identical string is a no-op.
        devInfo.add(devInfoSb.toString());
        editor.putStringSet("key_jwh_paired_device_info", devInfo);
        editor.commit();
    }

    /**
     * Remove the given device from paired devices details.
     *
     * @param devId the id of device
     */
    public static void removePairedDevice(String devId) {
        final Context ctx = OneHopApplication.themeContext;
        final SharedPreferences sharedPreferences = ctx
                .getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final Set<String> pairedDevInfo = sharedPreferences
                .getStringSet("key_jwh_paired_device_info", new HashSet<>());
        final Set<String> devInfo = new HashSet<>(pairedDevInfo);
        final String sep = "\n";
        // Removes every entry whose id matches, not just the first.
        for (Iterator<String> it = devInfo.iterator(); it.hasNext(); ) {
            String entry = it.next();
            String[] dev = entry.split(sep);
            // 0-deviceId
            if (dev[0].equalsIgnoreCase(devId)) {
                it.remove();
            }
        }
        editor.putStringSet("key_jwh_paired_device_info", devInfo);
        editor.commit();
    }

    /**
     * Set the last selected device ID
     *
     * @param context the specified context
     * @param deviceId device ID to set
     */
    public static void setLastDeviceId(Context context, final String deviceId) {
        final SharedPreferences preferences = context
                .getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("key_last_device_id", deviceId);
        editor.commit();
    }

    /**
     * Get the last selected device ID
     *
     * @param context the specified context
     * @return the last selected device ID
     */
    public static String getLastDeviceId(Context context) {
        // A null context yields an empty result instead of throwing.
        if (context != null) {
            final SharedPreferences preferences = context
                    .getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE);
            return preferences.getString("key_last_device_id", "");
        }
        return "";
    }

    /**
     * Return a copy of existing paired devices
     *
     * @return a copy of paired devices
     */
    public static Set<String> getPairedDevices() {
        // Returns a copy, so callers may modify the set without affecting stored data.
        final Context ctx = OneHopApplication.themeContext;
        final SharedPreferences sharedPreferences = ctx
                .getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE);
        final Set<String> pairedDevInfo = sharedPreferences
                .getStringSet("key_jwh_paired_device_info", new HashSet<>());
        return new HashSet<>(pairedDevInfo);
    }

    /**
     * Return the account type of the given device
     *
     * @param devId device id of the query
     * @return the account type of the given device
     */
    public static int getAccountType(String devId) {
        final Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            Log.w("PreferenceUtils", "queryPairedAccountType, empty devInfo"); // NON-NLS
            return -1;
        }
        final String sep = "\n";
        try {
            for (String entry : pairedDevices) {
                String[] dev = entry.split(sep);
                // 0-deviceId; 6-account type
                if (dev[0].equalsIgnoreCase(devId)) {
                    return Integer.parseInt(dev[6]);
                }
            }
        } catch (NumberFormatException numberFormatException) {
            Log.e("PreferenceUtils", // NON-NLS
                    "queryPairedAccountType, NumberFormatException"); // NON-NLS
            return -1;
        }
        return -1;
    }

    /**
     * Return the credible value of the given device
     *
     * @param devId the device id
     * @return the credible value of the given device
     */
    public static int getCredibleValue(String devId) {
        final Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            return 0;
        }
        final String sep = "\n";
        try {
            for (String entry : pairedDevices) {
                String[] dev = entry.split(sep);
                // 0-deviceId; 3-credible int value
                if (dev[0].equalsIgnoreCase(devId)) {
                    if (dev.length <= 3) {
                        return 0;
                    }
                    return Integer.parseInt(dev[3]);
                }
            }
        } catch (NumberFormatException numberFormatException) {
            Log.e("PreferenceUtils", // NON-NLS
                    "queryPairedDeviceCredibleValue, NumberFormatException"); // NON-NLS
            return 0;
        }
        return 0;
    }

    /**
     * Return the field at index 4 of the given device's info
     *
     * @param devId device id
     * @return the field at index 4, or an empty string
     */
    public static String getDeviceInfoField4(final String devId) {
        final Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            return "";
        }
        final String sep = "\n";
        for (String entry : pairedDevices) {
            String[] dev = entry.split(sep);
            if (dev[0].equalsIgnoreCase(devId)) {
                if (dev.length <= 4) {
                    return "";
                }
                return dev[4];
            }
        }
        return "";
    }

    /**
     * Return the field at index 2 of the given device's info
     *
     * @param devId the given device
     * @return the field at index 2, or an empty string
     */
    public static String getDeviceInfoField2(final String devId) {
        final Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            return "";
        }
        final String sep = "\n";
        for (String entry : pairedDevices) {
            String[] dev = entry.split(sep);
            if (dev[0].equalsIgnoreCase(devId)) {
                if (dev.length <= 2) {
                    return "";
                }
                return dev[2];
            }
        }
        return "";
    }

    /**
     * Field 5 is written from cloudId in addPairedDevice. Returns empty when the device or field
     * is absent.
     */
    public static String getDeviceInfoField5(final String devId) {
        final Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            return "";
        }
        final String sep = "\n";
        for (String entry : pairedDevices) {
            String[] dev = entry.split(sep);
            if (dev[0].equalsIgnoreCase(devId)) {
                if (dev.length <= 5) {
                    return "";
                }
                return dev[5];
            }
        }
        return "";
    }

    /**
     * the device type
     *
     * @param devId the given device id
     * @return the device type, or -1 if it is not found
     */
    public static int getDeviceType(String devId) {
        Set<String> pairedDevices = getPairedDevices();
        if (pairedDevices.isEmpty()) {
            Log.w("PreferenceUtils", "queryPairedDeviceType, empty devInfo"); // NON-NLS
            return -1;
        }
        String sep = "\n";
        try {
            for (String entry : pairedDevices) {
                String[] dev = entry.split(sep);
                // 1 - device type
                if (dev[0].equalsIgnoreCase(devId)) {
                    return Integer.parseInt(dev[1]);
                }
            }
        } catch (NumberFormatException numberFormatException) {
            Log.e("PreferenceUtils", // NON-NLS
                    "queryPairedDeviceType, NumberFormatException"); // NON-NLS
            return -1;
        }
        Log.w("PreferenceUtils", "queryPairedDeviceType, devInfo not found"); // NON-NLS
        return -1;
    }
}
