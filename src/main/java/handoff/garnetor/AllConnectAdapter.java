/*
 * Sink-side connection adapter that registers the current device, relays its state changes and
 * fills outgoing JSON with connection and app-transfer fields. The constructor installs a
 * ConnectCallback before anything else. registerDevice stores the device as currentDevice, which
 * isTypeC and isTypeE later read, and registers the callback for the device's service type. JSON
 * errors are logged and never rethrown, so callers may get a partly filled object. AdapterHolder
 * supplies one shared instance.
 */
package handoff.garnetor;

import handoff.HandoffConnectAdapter;

import android.content.pm.PackageManager;
import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.common.OneHopApplication;

import handoff4.PadCommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.continuity.SinkContinuityManager;

import app.handoff2.TextHelper;

import util.CommUtils;
import util.LogUtils;

public final class AllConnectAdapter extends HandoffConnectAdapter {
    public AllConnectAdapter() {
        this.callback = new ConnectCallback();
    }

    @Override
    public final void onDeviceStateChanged(int state, int errorCode, String key) {
        updateDeviceId(key);
        notifyDeviceConnectState(state, errorCode, key);
    }

    @Override
    public final void putExtraFields(JSONObject jSONObject) {
        try {
            jSONObject.put("isSyratecConnect", HandoffSinkConnManager.getInstance().syratecConnected);
        } catch (JSONException unused) {
            Log.e("HandoffSink-AllConnectAdapter", "JSONException");
        }
    }

    @Override
    public final void putTransferFields(JSONObject jSONObject) {
        try {
            // With business continuity active, the object gets isAppTransfer true, appPackageName
            // only if it names an installed app, and canDisconnectFlag 1. Otherwise it gets only
            // canDisconnectFlag 0.
            if (SinkContinuityManager.getInstance().businessContinue) {
                jSONObject.put("isAppTransfer", true);
                String currentPackageName = PadCommonUtils.getCurrentPackageName();
                boolean packageExists = false;
                if (currentPackageName != null) {
                    try {
                        // getApplicationInfo throws NameNotFoundException for an unknown package,
                        // so packageExists stays false and appPackageName is left out. A null
                        // package name skips the lookup and the log line.
                        if (OneHopApplication.themeContext.getPackageManager().getApplicationInfo(currentPackageName, 0) != null) {
                            packageExists = true;
                        }
                    } catch (PackageManager.NameNotFoundException unused) {
                        Log.e("HandoffSink-AllConnectAdapter", "NameNotFoundException.");
                    }
                    LogUtils.logInfo("HandoffSink-AllConnectAdapter", "package isExist:" + packageExists);
                }
                if (packageExists) {
                    jSONObject.put("appPackageName", PadCommonUtils.getCurrentPackageName());
                }
                jSONObject.put("canDisconnectFlag", 1);
                return;
            }
            jSONObject.put("canDisconnectFlag", 0);
        } catch (JSONException unused2) {
            Log.e("HandoffSink-AllConnectAdapter", "JSONException");
        }
    }

    public final boolean isTypeC() {
        DeviceInfo2 deviceInfo = this.currentDevice;
        // A missing current device counts as neither type.
        if (deviceInfo == null) {
            return false;
        }
        // Putting the constant first makes a null deviceType return false rather than throw.
        return "00C".equals(deviceInfo.deviceType);
    }

    public final boolean isTypeE() {
        DeviceInfo2 deviceInfo = this.currentDevice;
        if (deviceInfo == null) {
            return false;
        }
        return "00E".equals(deviceInfo.deviceType);
    }

    /**
     * deviceInfo must be non-null, since its serviceType is read when registering. udid and brMac
     * are masked before logging.
     */
    public final void registerDevice(String udid, String brMac, DeviceInfo2 deviceInfo) {
        LogUtils.logInfo("HandoffSink-AllConnectAdapter", TextHelper.startBuilder("registerDevice udid : ").append(PadCommonUtils.maskMiddle(udid)).append(", brMac: ").append(CommUtils.maskBtAddress(brMac)).append(", device: ").append(deviceInfo).toString());
        // Set before registration, so isTypeC and isTypeE already reflect this device while the
        // callback is being registered.
        this.currentDevice = deviceInfo;
        registerDeviceStateCallback(saveDevice(udid, brMac, deviceInfo), deviceInfo.serviceType, this.callback);
    }

    /**
     * Holder idiom: the JVM creates the instance on first access to AdapterHolder.
     */
    public static final class AdapterHolder {
        public static final AllConnectAdapter instance = new AllConnectAdapter();
    }
}
