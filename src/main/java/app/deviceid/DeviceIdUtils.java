package app.deviceid;

import java.util.Locale;

/**
 * Brings device ids from different sources (database, cast client, DV device info) to one form
 * so they can be compared.
 */
public final class DeviceIdUtils {
    private DeviceIdUtils() {
    }

    /**
     * Null gives ""; otherwise the id is trimmed and upper-cased.
     */
    public static String normalize(String deviceId) {
        if (deviceId == null) {
            return "";
        }
        return deviceId.trim().toUpperCase(Locale.ROOT);
    }
}
