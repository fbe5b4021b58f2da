/*
 * Works out the local device class from system properties, pairs it with the paired peer's class
 * as a text label, and carries a status event made of an id and a message. The type-check helpers
 * and the pair label all build on getRunningDeviceType. The constructor used fixes the type, which
 * decides whether toString gives the JSON form.
 */
package app.projection.device;

import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import handoff4.CollaborationFeatureMask;

import org.json.JSONException;
import org.json.JSONObject;


public final class OneHopDeviceStatus {
    public int eventId;
    public String eventMessage;
    // Selects what toString() produces: 0 gives the JSON form
    public final int type;

    /**
     * Sets type 1 and event id 3, so toString falls back to the Object form; the no-argument
     * constructor sets type 0 and leaves id 0 and message null.
     */
    public OneHopDeviceStatus(String message) {
        this.type = 1;
        this.eventId = 3;
        this.eventMessage = message;
    }

    public static int getRunningDeviceType() {
        // The device category id is checked first and wins over the build characteristics, giving
        // 8.
        if ("A0F".equals(SystemPropertiesEx.get("hw_sc.build.os.devicecategory_id", ""))) {
            return 8;
        }
        String deviceTypeStr = SystemPropertiesEx.get("ro.build.characteristics", "");
        TextHelper.logDebugStrings("getRunningDeviceType: deviceTypeStr ", deviceTypeStr, "handoff-OnehopDevice");
        if (deviceTypeStr == null) {
            Log.w("handoff-OnehopDevice", "getRunningDeviceType: deviceTypeStr is null");
            return -1;
        }
        // Only exact, case-sensitive matches count, so any other non-null text, including the
        // empty default, gives 0 and makes isPhoneDevice true for an unrecognised device.
        return "car".equals(deviceTypeStr) ? 9 : "tablet".equals(deviceTypeStr) ? 2 : "tv".equals(deviceTypeStr) ? 3 : 0;
    }

    // Builds "<local type>-<peer type>", e.g. PHONE-PAD
    public static String getDeviceTypePair() {
        StringBuilder builder = new StringBuilder();
        int localType = getRunningDeviceType();
        String peerName = "unknown";
        // Only codes 0, 1 and 2 get names, and 8, 9, 3 and -1 print as "unknown". The peer code
        // uses the same mapping, so local 2 with peer 0 gives "PAD-PHONE".
        StringBuilder prefix = builder.append(localType != 0 ? localType != 1 ? localType != 2 ? "unknown" : "PAD" : "PC" : "PHONE")
                .append("-");
        int peerType = HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext);
        if (peerType != 0) {
            if (peerType != 1) {
                if (peerType == 2) {
                    peerName = "PAD";
                }
            } else {
                peerName = "PC";
            }
        } else {
            peerName = "PHONE";
        }
        return prefix.append(peerName).toString();
    }

    public static boolean isCarDevice() {
        return getRunningDeviceType() == 9;
    }

    public static boolean isTabletDevice() {
        return getRunningDeviceType() == 2;
    }

    public static boolean isPhoneDevice() {
        return getRunningDeviceType() == 0;
    }

    /**
     * The local feature word sent to the peer in the connection config and checked bit by bit on
     * this side: the collaboration feature mask.
     */
    public static int getFeatureValue() {
        return (int) CollaborationFeatureMask.getFeatureMask();
    }

    /**
     * Phones and pads run the feature service; cars and TVs do not.
     */
    public static boolean isFeatureServiceSupported() {
        return isPhoneDevice() || isTabletDevice();
    }

    public final String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("mEventId", this.eventId);
            json.put("mEventMessage", this.eventMessage);
            return json.toString();
        } catch (JSONException e) {
            Log.e("handoff-ProjectionStatusUpdateInfo", "toJsonString: JSONException");
            // On a JSON error the result is the empty string, not null.
            return "";
        }
    }

    @Override
    public final String toString() {
        switch (this.type) {
            case 0:
                return toJsonString();
            default:
                return super.toString();
        }
    }

    public OneHopDeviceStatus() {
        this.type = 0;
    }
}
