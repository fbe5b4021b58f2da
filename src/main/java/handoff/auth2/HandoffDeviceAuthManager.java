/*
 * Wraps a DeviceManager connection behind one shared instance. connectDeviceManager gets the
 * manager and starts initialization, and onInitResult records whether that worked and reports it
 * to initResultCallback. authenticateDevice and checkAuthentication send requests, and their
 * answers come back later through the listener fields. Each answer goes to the callback stored by
 * the latest request. Requests reach the manager only while deviceManager is non-null.
 * disconnectDeviceManager clears both the manager and the initialized flag, so
 * isDeviceManagerConnected reports false until the next successful initialization.
 */
package handoff.auth2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.hwdevicemanager.IAuthenticateListener;
import com.huawei.hwdevicemanager.IAuthenticationInfoListener;
import com.huawei.hwdevicemanager.IInitCallback;
import com.huawei.hwdevicemanager.IRequestDeviceInfoListener;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.systemserver.dmaccessservice.common.DeviceBasicInfo;
import handoff4.PadCommonUtils;
import util.LogUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/*
 * 鉴权流程
 * 1. authenticateDevice 向hwdevicemanager发起鉴权请求
 * 2. checkAuthentication 鉴权状态查询
 * 3. onInitDone 初始化反馈
 */
public final class HandoffDeviceAuthManager {
    public static final List<Integer> resultCodes = Collections.unmodifiableList(Arrays.asList(
        2, 3, 4, 5, 7, 8, 9));

    public DeviceManager deviceManager;

    /**
     * Passes the manager's authentication answers unchanged to authCallback. The field is read
     * when the answer arrives, so the answer goes to whatever callback the latest
     * authenticateDevice call stored. If none is stored, the answer is logged and dropped.
     */
    public IAuthenticateListener authListener = new IAuthenticateListener() {
        @Override
        public final void onGetAuthenticationStatus(String deviceId, int status, int reason) {
            LogUtils.logInfo("HandoffDeviceAuthManager",
                TextHelper.startBuilder("deviceId:")
                .append(PadCommonUtils.getPartNetworkId(deviceId))
                .append(" status:")
                .append(status)
                .append(" reason:")
                .append(reason)
                .toString());
            if (authCallback == null) {
                Log.e("HandoffDeviceAuthManager", "mAuthDeviceStateChange is null");
                return;
            }
            authCallback.onAuthResult(deviceId, status, reason);
        }
    };

    /**
     * Only the status of a device-info response is forwarded; the package names are just logged.
     * The status reaches checkCallback only when requestInfoCallback is set, and that object must
     * be an AuthCheckResultHandler for the cast to succeed.
     */
    public IRequestDeviceInfoListener requestInfoListener = new IRequestDeviceInfoListener() {
        @Override
        public final void onResponse(String serverPackageName, String clientPackageName, int status, Bundle bundle) {
            TextHelper.logDebugBuilderInt(new StringBuilder()
                .append("onResponse, serverPackageName:")
                .append(serverPackageName)
                .append(" clientPackageName:")
                .append(clientPackageName)
                .append(" status:"), status, "HandoffDeviceAuthManager");
            if (requestInfoCallback != null) {
                ((AuthCheckResultHandler) requestInfoCallback).checkCallback.notifyRequestResult(status);
                return;
            }
            Log.e("HandoffDeviceAuthManager", "mRequestDeviceInfoCallback is null");
        }
    };

    /**
     * Receives the answers to checkAuthentication. The third argument is only logged, while
     * deviceId and errorCode go to checkAuthCallback as they are.
     */
    public IAuthenticationInfoListener authInfoListener = new IAuthenticationInfoListener() {
        @Override
        public final void onResult(String deviceId, int errorCode, int notUseField) {
            LogUtils.logInfo("HandoffDeviceAuthManager",
                TextHelper.startBuilder("on checkAuthentication deviceId=")
                .append(PadCommonUtils.getPartNetworkId(deviceId))
                .append(" result=")
                .append(errorCode)
                .append(" flag=")
                .append(notUseField)
                .toString());
            if (checkAuthCallback == null) {
                Log.e("HandoffDeviceAuthManager", "mCheckAuthCallback is null");
                return;
            }
            checkAuthCallback.onCheckResult(deviceId, errorCode);
        }
    };

    /**
     * Normal completion and the exception path both feed the same onInitResult. So an exception
     * code of 0 or 20015 is treated as success, just like a normal result.
     */
    public IInitCallback initCallback = new IInitCallback() {
        @Override
        public final void onInitDone(int result) {
            LogUtils.logInfo("HandoffDeviceAuthManager", "deviceManager init done");
            onInitResult(result);
        }

        @Override
        public final void onException(int exceptionCode) {
            LogUtils.logInfo("HandoffDeviceAuthManager", "DeviceManager onException ...");
            onInitResult(exceptionCode);
        }
    };

    /**
     * Set only by a successful onInitResult and cleared by disconnectDeviceManager. Together with
     * a non-null deviceManager it defines the connected state.
     */
    public boolean initialized = false;
    public InitResultCallback initResultCallback;
    /**
     * Each of these fields holds one callback at a time. A new request overwrites the previous
     * one, so overlapping requests of the same kind all report to the last caller.
     */
    public AuthenticateCallback authCallback;
    public RequestInfoCallback requestInfoCallback;
    public CheckAuthCallback checkAuthCallback;

    public interface PinVerifyCallback {
        void onPinVerifyResult(String authDevId, boolean isSuccess);
    }

    public interface InitResultCallback {
        void onResult(boolean isSuccess);
    }

    public interface AuthenticateCallback {
        void onAuthResult(String deviceId, int status, int result);
    }

    public interface RequestInfoCallback {
    }

    public interface CheckAuthCallback {
        void onCheckResult(String deviceId, int result);
    }

    /**
     * Holds the shared instance, which the JVM creates when Holder is first initialized on first
     * access to INSTANCE.
     */
    public static final class Holder {
        public static final HandoffDeviceAuthManager INSTANCE = new HandoffDeviceAuthManager();
    }

    public final void connectDeviceManager(Context context) {
        LogUtils.logInfo("HandoffDeviceAuthManager", "connect deviceManager");
        deviceManager = DeviceManager.getInstance(context);
        if (deviceManager == null) {
            Log.e("HandoffDeviceAuthManager", "mDeviceManager is null");
            return;
        }
        // A non-zero return means initialization failed at once and is handled right here. On
        // zero, the outcome arrives later through initCallback.
        int initCode = deviceManager.initDeviceManager("com.huawei.pcassistant", initCallback);
        if (initCode != 0) {
            onInitResult(initCode);
        }
    }

    public final void disconnectDeviceManager() {
        LogUtils.logInfo("HandoffDeviceAuthManager", "disconnect deviceManager");
        // Uninitialization is attempted only after a successful init, but the fields are reset
        // either way, so a second call only resets them again.
        if (initialized && deviceManager != null) {
            TextHelper.logDebugStringInt("unInit deviceManager result:",
                deviceManager.unInitDeviceManager("com.huawei.pcassistant", initCallback),
                "HandoffDeviceAuthManager");
        }
        initialized = false;
        deviceManager = null;
    }

    public final boolean isDeviceManagerConnected() {
        boolean result = initialized && deviceManager != null;
        SinkLogHelper.logStringAndFlag("isDeviceManagerConnected :", result, "HandoffDeviceAuthManager");
        return result;
    }

    public final void onInitResult(int result) {
        TextHelper.logDebugStringInt("init deviceManager result:", result, "HandoffDeviceAuthManager");
        // Code 20015 counts as success as well as 0. On failure the callback hears false first,
        // and then disconnectDeviceManager leaves initialized false and deviceManager null.
        if (result == 0 || result == 20015) {
            initialized = true;
            if (initResultCallback != null) {
                initResultCallback.onResult(true);
            }
        } else {
            if (initResultCallback != null) {
                initResultCallback.onResult(false);
            }
            disconnectDeviceManager();
        }
    }

    public final int authenticateDevice(Bundle reqParams, AuthenticateCallback authCallback) {
        LogUtils.logInfo("HandoffDeviceAuthManager", "start authenticateDevice");
        // The callback is stored before the request is sent, so an answer arriving on authListener
        // finds it.
        this.authCallback = authCallback;
        if (deviceManager != null) {
            return deviceManager.authenticateDevice("com.huawei.pcassistant", reqParams, authListener);
        }
        return 0;
    }

    public final void checkAuthentication(Bundle reqParams, CheckAuthCallback checkAuthCallback) {
        LogUtils.logInfo("HandoffDeviceAuthManager", "start checkAuthentication");
        this.checkAuthCallback = checkAuthCallback;
        if (deviceManager != null) {
            int result = deviceManager.checkAuthentication(reqParams, authInfoListener);
            TextHelper.logDebugStringInt("start checkAuthentication result:", result, "HandoffDeviceAuthManager");
            // A non-zero start code is reported straight to the given callback with a null
            // deviceId. With no manager connected, neither the request nor any callback happens.
            if (result != 0) {
                checkAuthCallback.onCheckResult(null, result);
            }
        }
    }

    // 获取认证器的ID
    public final Optional<String> getLocalDeviceId() {
        // Returns empty when the manager is missing, when it returns no local info, or when the
        // info has a null id; otherwise it returns the id.
        Optional<DeviceBasicInfo> opAuthDeviceBasicInfo;
        if (deviceManager == null) {
            Log.e("HandoffDeviceAuthManager", "mDeviceManager is null");
            opAuthDeviceBasicInfo = Optional.empty();
        } else {
            opAuthDeviceBasicInfo = Optional.ofNullable(deviceManager.getLocalDeviceInfo());
        }
        DeviceBasicInfo deviceInfo = opAuthDeviceBasicInfo.orElse(null);
        if (deviceInfo == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(deviceInfo.getDeviceId());
    }
}
