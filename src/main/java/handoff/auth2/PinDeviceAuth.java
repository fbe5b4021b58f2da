/*
 * Runs PIN-based handoff authentication against a paired device. startAuthRequest builds a
 * connection bundle for the device's BR MAC and sends it through
 * HandoffDeviceAuthManager.authenticateDevice. The returned value is kept as pinToken, which
 * PinTokenCallback later sends with the entered PIN and which getExtraBundle also carries.
 * PinAuthResultHandler turns both answers into notifyAuthResult calls, and deinit releases an auth
 * still in progress and any bound service connection.
 */
package handoff.auth2;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.handoff.model.PairDevice;
import com.huawei.pcassistant.R;
import com.huawei.systemserver.dmaccessservice.common.ConnectAddr;
import com.huawei.systemserver.dmaccessservice.common.DeviceInfo;
import com.huawei.systemserver.dmaccessservice.common.DeviceType;
import handoff.HandoffComponentInitiator;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class PinDeviceAuth extends DeviceAuthBase {
    public PairDevice pairedDevice;
    /**
     * Connection handed to unbindService in deinit; serviceBound tracks whether it is currently
     * bound.
     */
    public PinServiceConnection checkAuthTask;
    /**
     * Return value of authenticateDevice, kept unless it is 2035; it is 0 when no DeviceManager
     * was available.
     */
    public int pinToken;
    public boolean serviceBound = false;

    public final class PinServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.logInfo("Handoff-PinDeviceAuth", "onServiceConnected");
            // The request result is reported before serviceBound is set, so code run by that
            // notification still sees false.
            notifyRequestResult(0);
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            LogUtils.logInfo("Handoff-PinDeviceAuth", "onServiceDisconnected");
        }
    }

    public PinDeviceAuth(Context context, PairDevice pairedDevice) {
        super(context);
        this.pairedDevice = pairedDevice;
        this.timeoutMs = 110000L;
    }

    @Override
    public final void deinit() {
        // Base cleanup runs first. Then an auth still running is marked finished and its bundle
        // dispatched, before the service is unbound.
        super.deinit();
        if (authInProgress.get()) {
            authInProgress.set(false);
            dispatchBundle();
        }
        // A null context returns before unbinding, leaving serviceBound unchanged.
        if (context == null) {
            Log.e("Handoff-PinDeviceAuth", "mContext is null");
            return;
        }
        if (serviceBound && checkAuthTask != null) {
            LogUtils.logInfo("Handoff-PinDeviceAuth", "unBindDmChnInnerService");
            context.unbindService(checkAuthTask);
            serviceBound = false;
            return;
        }
        Log.w("Handoff-PinDeviceAuth", "deviceManager service is not connected, no need unBind");
    }

    @Override
    public final void onReset() {
        new HandoffComponentInitiator(context, 4, () -> notifyRequestResult(0), true);
    }

    @Override
    public final Optional<Bundle> getExtraBundle() {
        // Built with an empty reqParams, which is not valid JSON, so appDescription falls back to
        // the resource string. When buildAuthBundle gives nothing, the result is empty and no
        // token or flag is added.
        Bundle bundle = buildAuthBundle("").orElse(null);
        if (bundle != null) {
            bundle.putInt("pinToken", pinToken);
            bundle.putInt("extraCancelFlag", 1);
        }
        return Optional.ofNullable(bundle);
    }

    @Override
    public final void startAuthRequest(String reqParams) {
        // An empty result from buildAuthBundle becomes a null bundle passed to authenticateDevice.
        Bundle bundle = buildAuthBundle(reqParams).orElse(null);
        int ret = HandoffDeviceAuthManager.Holder.INSTANCE.authenticateDevice(bundle,
            new PinAuthResultHandler(this));
        // 2035 ends the auth as success at once. Any other value, error codes included, is stored
        // as pinToken for the later PIN check.
        if (ret == 2035) {
            LogUtils.logInfo("Handoff-PinDeviceAuth", "device is trusted each other, no need verify");
            notifyAuthResult(0);
        } else {
            pinToken = ret;
        }
    }

    public final Optional<Bundle> buildAuthBundle(String reqParams) {
        if (pairedDevice == null || context == null) {
            Log.e("Handoff-PinDeviceAuth", "mPairDev is null");
            return Optional.empty();
        }
        // The base-class deviceId is sent as the devIdHash.
        String localDevTag = deviceId;
        DeviceInfo deviceInfo = new DeviceInfo();
        ConnectAddr connectAddr = new ConnectAddr();
        connectAddr.setAddress(pairedDevice.brMac);
        connectAddr.setConnectType(ConnectAddr.ConnectType.BR);
        ArrayList<ConnectAddr> addrList = new ArrayList<>();
        addrList.add(connectAddr);
        deviceInfo.putConnectAddrs(addrList);
        deviceInfo.putDevIdHash(localDevTag);
        String deviceName;
        // The name in connectConfig wins over the device's own name whenever a config exists.
        if (pairedDevice.connectConfig != null) {
            deviceName = pairedDevice.connectConfig.deviceName;
        } else {
            deviceName = pairedDevice.deviceName;
        }
        LogUtils.logInfo("Handoff-PinDeviceAuth", "buildDeviceInfo, devName:" + deviceName);
        deviceInfo.putDeviceName(deviceName);
        deviceInfo.putDeviceType(DeviceType.SMART_PAD);
        Bundle connInfo = new Bundle();
        connInfo.putParcelable("deviceInfo", deviceInfo);
        connInfo.putString("targetPkgName", "com.huawei.pcassistant");
        connInfo.putInt("authType", 1);
        connInfo.putInt("business", 1);
        connInfo.putString("appName", "com.huawei.pcassistant");
        String descForPin = context.getString(R.string.notification_prompt_info_new);
        // optString keeps the default when the key is missing. For example,
        // {"appDescription":"Notes"} sends "Notes", while {} or unparsable text sends the resource
        // string.
        try {
            descForPin = new JSONObject(reqParams).optString("appDescription", descForPin);
        } catch (JSONException e) {
            Log.e("Handoff-PinDeviceAuth", "getAppDescription JSONException");
        }
        connInfo.putString("appDescription", descForPin);
        connInfo.putInt("negotiateAuthDevice", 1);
        connInfo.putInt("REQUEST_NEW", 1);
        return Optional.of(connInfo);
    }
}
