package message;

import android.content.Context;

import com.huawei.android.os.SystemPropertiesEx;

import java.nio.charset.StandardCharsets;

/**
 * Local device information sent to the PC in the pairing notification.
 */
public final class DeviceInfoUtils {
    private DeviceInfoUtils() {
    }

    /**
     * The device category id of this device (system property hw_sc.build.os.devicecategory_id) as
     * UTF-8 bytes; empty when the property is not set.
     */
    public static byte[] getDeviceCategory(Context context) {
        return SystemPropertiesEx.get("hw_sc.build.os.devicecategory_id", "").getBytes(StandardCharsets.UTF_8);
    }
}
