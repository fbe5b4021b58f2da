/*
 * Maps device model code strings from device profiles to small integer type codes, and tests codes
 * for two device classes. Null or empty input gives -1 or false without any lookup. Each check
 * compares exact strings, so the letter case must match.
 */
package app.onehop;

import android.text.TextUtils;

import util.LogUtils;

public final class DeviceDataUtils {

    /**
     * Groups of codes share one result: 000005 to 000008 give 1, 000009 gives 4, 00000A, 00000B
     * and 303245 give 3, six codes give 5, 000051 gives 2, and any other code gives -1.
     */
    public static int convertToDeviceType(String type) {
        LogUtils.logInfo("OneHop-DeviceData", "convertToDeviceType, type is " + type);
        if (TextUtils.isEmpty(type)) {
            return -1;
        }
        switch (type) {
            case "000005":
            case "000006":
            case "000007":
            case "000008":
                return 1;
            case "000009":
                return 4;
            case "00000A":
            case "00000B":
            case "303245":
                return 3;
            case "00001C":
            case "00002E":
            case "00011E":
            case "00011F":
            case "000120":
            case "000121":
                return 5;
            case "000051":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Only model and submodel pairs decide the result: 000006 with 01 or 02, or 000007 with 0A or
     * 0B, give 6; 000006 with 03 or 000007 with 0C give 7; any other pair, including nulls, gives
     * -1.
     */
    public static int getDeviceType(String modelId, String subModelId) {
        LogUtils.logInfo("OneHop-DeviceData", "getDeviceType modelId:" + modelId + ",subModeId:" + subModelId);
        boolean is06Sub01Or02 = "000006".equals(modelId) && ("01".equals(subModelId) || "02".equals(subModelId));
        boolean is07Sub0AOr0B = false;
        if ("000007".equals(modelId) && ("0A".equals(subModelId) || "0B".equals(subModelId))) {
            is07Sub0AOr0B = true;
        }
        boolean is06Sub03 = "000006".equals(modelId) && "03".equals(subModelId);
        boolean is07Sub0C = "000007".equals(modelId) && "0C".equals(subModelId);
        if (is06Sub01Or02 || is07Sub0AOr0B) {
            return 6;
        }
        if (is06Sub03 || is07Sub0C) {
            return 7;
        }
        LogUtils.logInfo("OneHop-DeviceData", "DEV_TYPE_INVALID");
        return -1;
    }

    /**
     * True only for 000051, the same code that convertToDeviceType maps to 2.
     */
    public static boolean isSecondaryDevice(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return "000051".equals(type);
    }

    /**
     * True for exactly the four codes that convertToDeviceType maps to 1.
     */
    public static boolean isPc(String type) {
        if (TextUtils.isEmpty(type)) {
            LogUtils.logInfo("OneHop-DeviceData", "isPc check pc:deviceType is null");
            return false;
        }
        LogUtils.logInfo("OneHop-DeviceData", "check pc:" + type);
        if ("000005".equals(type) || "000008".equals(type) || "000007".equals(type) || "000006".equals(type)) {
            return true;
        }
        return false;
    }
}
