/*
 * Static helpers for projection devices: shortening device ids, parsing a device description from
 * JSON, checking for a control panel service, reading DMSDP device properties, reporting
 * connection events through EmcomManagerEx and usage through HiViewEx, and publishing a button
 * state. The DMSDP report, register and unregister helpers all use the service name
 * DmsdpTvCollaboration, while the PC assistant error goes out under OnehopProjection. Each
 * EmcomManagerEx helper checks getInstance for null first and gives up if so, returning -1 where
 * an int is expected. The class keeps no mutable state of its own.
 */
package handoff.projection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.emcom.IConnectCallback;
import android.provider.Settings;
import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff9.DmsdpController;
import app.projection.device.ProjectionCommonDevice;
import com.huawei.android.app.HiViewEx;
import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * Projection utility class.
 */
public final class ProjectionUtil {

    private static final String TAG = "Handoff-ProjectionUtil";

    /**
     * Explicit target used by isHwPcExplorerExit to ask the package manager whether this service
     * is installed.
     */
    public static final ComponentName CONTROL_PANEL_COMPONENT =
            new ComponentName("com.huawei.desktop.explorer",
                    "com.huawei.filemanager.projectionpanel.ControlPanelService");

    /**
     * Obtain the hashed id of a device.
     *
     * @param deviceId device id
     * @return the id itself if it has at most 16 characters, else its hash
     */
    public static String getDeviceHashId(String deviceId) {
        // A null id gives an empty string instead of null, so callers can pass the result on
        // without their own null check.
        if (deviceId == null) {
            Log.e(TAG, "getDeviceHashId: deviceId is null");
            return "";
        }

        // Ids of up to 16 characters pass through unchanged; longer ones are replaced by
        // CollaborationUtils.hashFilePath. For example a 12-character id comes back as is, while a
        // 20-character one is hashed.
        return deviceId.length() <= 16 ? deviceId
                : CollaborationUtils.hashFilePath(deviceId);
    }

    /**
     * Parse projection device information from JSON.
     *
     * @param deviceInfo projected device information
     * @return converted device information
     */
    public static ProjectionCommonDevice parseProjectionDevice(String deviceInfo) {
        // Created before the try so a device object is returned even when parsing fails.
        ProjectionCommonDevice device = new ProjectionCommonDevice();
        try {
            JSONObject root = new JSONObject(deviceInfo);
            // Each key is optional; a missing key leaves the default that ProjectionCommonDevice
            // sets for that field.
            if (root.has("Capability")) {
                // getInt throws JSONException when the value cannot be read as a number, which
                // jumps to the catch and leaves every later key unread.
                device.capability = root.getInt("Capability");
            }
            if (root.has("DeviceAddress")) {
                device.deviceAddress = root.getString("DeviceAddress");
            }
            if (root.has("DeviceId")) {
                device.deviceId = root.getString("DeviceId");
            }
            if (root.has("DeviceName")) {
                device.deviceName = root.getString("DeviceName");
            }
            if (root.has("DeviceType")) {
                device.deviceType = root.getInt("DeviceType");
            }
            if (root.has("Priority")) {
                device.priority = root.getInt("Priority");
            }
            if (root.has("DeviceSubType")) {
                device.deviceSubType = root.getString("DeviceSubType");
            }
        } catch (JSONException jsonException) {
            // The error is only logged and the partly filled device is still returned.
            Log.e(TAG, "getProjectionDevice: JSONException");
        }

        return device;
    }

    /**
     * Whether the control panel service of the PC explorer exists.
     *
     * @param context context.
     * @return result.
     */
    public static boolean isHwPcExplorerExit(Context context) {
        if (context == null) {
            Log.w(TAG, "isHwPcExplorerExit: context is null");
            return false;
        }
        Intent serviceIntent = new Intent().setComponent(CONTROL_PANEL_COMPONENT);
        // resolveService returns null when no installed service matches, which becomes false
        // below.
        ResolveInfo info =
                context.getPackageManager().resolveService(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean isExit = info != null;
        SinkLogHelper.logStringAndFlag("isControlPanelExit: ", isExit, TAG);
        return isExit;
    }

    /**
     * Judge whether the device is a convergence device.
     *
     * @param dmsdpDevice dmsdp device.
     * @return support state.
     */
    public static boolean isConvergenceDevice(DMSDPDevice dmsdpDevice) {
        // A null device counts as not convergent, with a warning.
        if (dmsdpDevice == null) {
            Log.w(TAG, "isConvergenceDevice: dmsdpDevice is null");
            return false;
        } else {
            // Property key 5043 is read as a boolean through getDeviceBooleanProperty.
            return getDeviceBooleanProperty(5043, dmsdpDevice);
        }
    }

    /**
     * Reads a property through the device's b method and treats anything that is not a Boolean,
     * null included, as false. The device must not be null; there is no check here.
     */
    public static boolean getDeviceBooleanProperty(int propertyKey, DMSDPDevice dmsdpDevice) {
        Object property = dmsdpDevice.b(propertyKey);
        return property instanceof Boolean ? (boolean) property : false;
    }

    /**
     * Notify DMSDP device connection status.
     *
     * @param errorCode error code
     * @param processState connect state
     * @param isGarneTorGp whether the connection source is GarneTor
     * @param dmsdpDevice dmsdp device
     * @param projectSdk projection mode, -1 to leave it out
     */
    public static void notifyAllConnectDmsdpDeviceState(int errorCode, int processState,
            boolean isGarneTorGp, DMSDPDevice dmsdpDevice, int projectSdk) {
        // When the DmsdpController singleton reports isConvergence the whole report is skipped,
        // before logging or any null checks.
        if (DmsdpController.SingletonHolder.instance.isConvergence) {
            Log.w(TAG, "notifyAllConnectDmsdpDeviceState convergentDevice no need to report ");
            return;
        }
        TextHelper.logDebugStringInt("notifyAllConnectDmsdpDeviceState state: ", processState, TAG);
        String connectSource = isGarneTorGp ? "GarneTor" : "Others";
        EmcomManagerEx connectManager = EmcomManagerEx.getInstance();
        // The device is needed because its fields c and a are read below.
        if (connectManager == null || dmsdpDevice == null) {
            Log.w(TAG, "notifyAllConnectDmsdpDeviceState connectManager or device is null");
            return;
        }
        // Report fields: the device's c value, state, source, a fixed device type, error code,
        // hashed a value, optional mode and time in milliseconds.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("devName", dmsdpDevice.c);
            jsonRequest.put("processState", processState);
            jsonRequest.put("connectSource", connectSource);
            jsonRequest.put("deviceType", "09C");
            jsonRequest.put("errorCode", errorCode);
            jsonRequest.put("hashId", getDeviceHashId(dmsdpDevice.a));
            // -1 means no mode, so the projectionMode key is left out; any other value, 0
            // included, is sent.
            if (projectSdk != -1) {
                jsonRequest.put("projectionMode", projectSdk);
            }
            jsonRequest.put("eventTime", System.currentTimeMillis());
        } catch (JSONException jsonException) {
            Log.e(TAG, "notifyAllConnectDeviceState: jsonObject put exception");
        }
        // The same hash of a serves as the device key, under the DmsdpTvCollaboration service name
        // shared with the register and unregister helpers.
        connectManager.notifyDeviceConnectState(getDeviceHashId(dmsdpDevice.a),
                "DmsdpTvCollaboration", jsonRequest.toString());
    }

    /**
     * Report connect pc assistant error code.
     *
     * @param errorCode error code
     * @param deviceId device id
     */
    public static void notifyAllConnectPcAssistantError(int errorCode, String deviceId) {
        EmcomManagerEx connectManager = EmcomManagerEx.getInstance();
        if (connectManager == null) {
            // Without a manager the error is dropped without a log line.
            return;
        }
        LogUtils.logInfo(TAG, "notifyAllConnectPcAssistantError state: 0");
        JSONObject jsonRequest = new JSONObject();
        try {
            // processState is always 0 and the source always GarneTor here, whatever the caller
            // passes.
            jsonRequest.put("processState", 0);
            jsonRequest.put("connectSource", "GarneTor");
            jsonRequest.put("deviceType", "09C");
            // The raw deviceId is sent and used as the key below, unlike the DMSDP report, which
            // hashes it.
            jsonRequest.put("deviceId", deviceId);
            jsonRequest.put("errorCode", errorCode);
            jsonRequest.put("eventTime", System.currentTimeMillis());
        } catch (JSONException jsonException) {
            Log.e(TAG, "notifyAllConnectDeviceState: jsonObject put exception");
        }
        connectManager.notifyDeviceConnectState(deviceId, "OnehopProjection",
                jsonRequest.toString());
    }

    /**
     * Register the callback to notify the connection event.
     *
     * @param dmsdpDeviceId Dmsdp device id
     * @param deviceStateCb Dmsdp device connect callback
     * @return Dmsdp device connect info
     */
    public static int registerDeviceConnectManagerCb(String dmsdpDeviceId,
            IConnectCallback deviceStateCb) {
        EmcomManagerEx businessConnectManager = EmcomManagerEx.getInstance();
        if (businessConnectManager == null) {
            Log.e(TAG, "registerDeviceConnectManagerCb: connectManager is null");
            // -1 tells the caller the manager was unavailable; otherwise the manager's own return
            // value is passed through.
            return -1;
        }

        // Registers under DmsdpTvCollaboration, the name the DMSDP report and
        // unregisterDeviceStateCb use.
        return businessConnectManager.registerDeviceStateManagerCb(dmsdpDeviceId,
                "DmsdpTvCollaboration", deviceStateCb);
    }

    /**
     * Report that the user used the private cinema.
     */
    public static void reportUsePrivateCinema(String reportInfo) {
        LogUtils.logInfo(TAG, "reportUsePrivateCinema in");
        try {
            int hwSysRescode = 991930073;
            // Locale.ROOT keeps the output independent of the device language; reportInfo "1"
            // gives {RESULT:1}, with the text inserted as is.
            String formattedData = String.format(Locale.ROOT, "{RESULT:%s}", reportInfo);

            HiViewEx.report(HiViewEx.byJson(hwSysRescode, formattedData));
        } catch (NumberFormatException numberFormatException) {
            // A NumberFormatException is logged and the report is dropped.
            Log.e(TAG, "reportUsePrivateCinema: format error");
        }
    }

    /**
     * UnRegister the callback to notify the connection event.
     *
     * @param devId device id
     * @return Dmsdp device connect info
     */
    public static int unregisterDeviceStateCb(String devId) {
        EmcomManagerEx businessConnectManager = EmcomManagerEx.getInstance();
        if (businessConnectManager == null) {
            Log.e(TAG, "unRegisterDeviceStateManagerCb: connectManager is null");
            return -1;
        }

        // Uses the same DmsdpTvCollaboration name as registerDeviceConnectManagerCb.
        return businessConnectManager.unRegisterDeviceStateManagerCb(devId,
                "DmsdpTvCollaboration");
    }

    /**
     * send projection button state update action to TvSetting.
     *
     * @param context context
     * @param isOpen projection button state.
     */
    public static void updateVeldaLinButtonState(final Context context,
            final boolean isOpen) {
        // The requested state is logged before the context check, so it appears even when nothing
        // is sent.
        SinkLogHelper.logStringAndFlag("updateVeldaLinButtonState, isOpen = ", isOpen,
                TAG);
        if (context == null) {
            Log.e(TAG, "updateVeldaLinButtonState: mContext is null");
            return;
        }
        Intent mIntent = new Intent("com.android.tv.settings.action.WIRELESS_VOTING_SCREEN");
        mIntent.putExtra("isOpen", isOpen);
        // The setting is written first as 1 for open and 0 for closed, so a receiver that reads
        // wireless_projection_state when the broadcast arrives sees the new value.
        Settings.Global.putInt(context.getContentResolver(),
                "wireless_projection_state", isOpen ? 1 : 0);
        // Sent to all users; only receivers holding the named permission get it.
        context.sendBroadcastAsUser(mIntent, UserHandleEx.ALL,
                "com.android.permission.airsharing_play_interface");
    }
}
