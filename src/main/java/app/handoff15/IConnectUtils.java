/*
 * Sends NFC-discovery and QR-code-scan notifications to an external message service as explicit
 * start-service intents, and binds or unbinds that service. A static initializer runs only when
 * the process has the system UID. It looks up the hidden startServiceAsUser and bindServiceAsUser
 * methods and the UserHandle.CURRENT value by reflection. startIConnectService and
 * bindIConnectService try those as-user calls first and fall back to the ordinary Context methods
 * when they are unavailable or fail. Both notify methods build their intent with createIntent, add
 * the encrypted device id and model details, and pass it to startIConnectService.
 */
package app.handoff15;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff12.HandoffConnMgr;
import util.CommUtils;
import util.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * IConnect utilities.
 */
public final class IConnectUtils {
    /**
     * createRelative expands the leading dot against the package name to give the fully qualified
     * MessageIntentService class, so every intent from createIntent is explicit.
     */
    public static final ComponentName SERVICE_COMPONENT =
        ComponentName.createRelative("com.huawei.iconnect", ".MessageIntentService");

    /**
     * Shared counter that each notify method resets to zero before it builds its intent.
     */
    public static int notifyCount = 0;

    public static UserHandle currentUser = null;

    public static Method startServiceAsUserMethod = null;

    public static Method bindServiceAsUserMethod = null;

    public static boolean useUserApi = false;

    static {
        try {
            // Outside the system UID the lookups are skipped and all three fields stay null, so
            // callers use the plain Context calls.
            if (Process.myUid() == Process.SYSTEM_UID) {
                startServiceAsUserMethod = Context.class
                    .getMethod("startServiceAsUser", new Class[]{Intent.class, UserHandle.class});
                bindServiceAsUserMethod = Context.class.getMethod("bindServiceAsUser",
                    new Class[]{Intent.class, ServiceConnection.class, int.class, UserHandle.class});
                Field field = UserHandle.class.getField("CURRENT");
                Object object = field.get(UserHandle.class);
                if (object instanceof UserHandle) {
                    currentUser = (UserHandle) object;
                }
            }
        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException
                | IllegalArgumentException | IndexOutOfBoundsException e) {
            // Any failed lookup clears all three values together, so the as-user path runs only
            // when both the method and the user handle were found.
            Log.e("IConnectUtils", "Get service as user medthod or param failed:" + e.getMessage());
            startServiceAsUserMethod = null;
            bindServiceAsUserMethod = null;
            currentUser = null;
        }
    }

    /**
     * Notify iConnect nfc Scanned.
     *
     * @param context application context
     * @param subModelId product model id
     * @param deviceId device id
     * @param needDetect need detect
     */
    public static void notifyNfcDiscovered(Context context, String moduleId, String subModelId, String deviceId,
            byte[] snHash, boolean needDetect) {
        LogUtils.logInfo("IConnectUtils", "notifyNFCDiscovered Model(" + moduleId + subModelId + ")");
        IConnectUtils.notifyCount = 0;
        Intent intent = createIntent("com.huawei.pcassistant.ACTION_NFC_NOTIFY");
        // The device id is sent twice, once through each encryption helper, and the snHash bytes
        // are passed through unchanged.
        intent.putExtra("DEVICE_ID", HandoffUtils.encrypt(deviceId));
        intent.putExtra("DEVICE_ID_SEC", HandoffUtils.encryptWithDerivedKey(deviceId));
        intent.putExtra("DEVICE_MODULE_ID", moduleId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", subModelId);
        intent.putExtra("DEVICE_SN_HASH", snHash);
        intent.putExtra("NEED_DETECT", needDetect);
        startIConnectService(context, intent);
    }

    /**
     * Notify iConnect qrCode scanned.
     *
     * @param context application context
     * @param subModelId product model id
     * @param deviceId device id
     * @param randomKey random key used by qrcode
     * @param clientVersion pc client version
     */
    public static void notifyQrCodeScan(Context context, String moduleId, String subModelId, String deviceId,
            byte[] randomKey, String clientVersion) {
        LogUtils.logInfo("IConnectUtils", "notifyQRCodeScan(" + moduleId + subModelId + ")");
        String btAddress = HandoffManager.getInstance().getLastPairedDeviceMacAddress(context);
        LogUtils.logInfo("IConnectUtils", "isDevicePaired pairedBtAddress: "
            + CommUtils.maskBtAddress(btAddress) + " new device " + CommUtils.maskBtAddress(deviceId));
        // Skips the notification when the scanned device is the last paired one, compared
        // case-insensitively, and is still connected. A null paired address always proceeds.
        boolean isBinded = btAddress != null && btAddress.equalsIgnoreCase(deviceId);
        if (isBinded && HandoffConnMgr.getInstance().isDeviceConnected(deviceId)) {
            LogUtils.logInfo("IConnectUtils", "needn't notify qr code scan");
            return;
        }

        IConnectUtils.notifyCount = 0;
        Intent intent = createIntent("com.huawei.pcassistant.ACTION_QRCODE_SCAN");
        intent.putExtra("DEVICE_ID", HandoffUtils.encrypt(deviceId));
        intent.putExtra("DEVICE_ID_SEC", HandoffUtils.encryptWithDerivedKey(deviceId));
        intent.putExtra("DEVICE_MODULE_ID", moduleId);
        intent.putExtra("DEVICE_SUB_MODEL_ID", subModelId);
        intent.putExtra("RANDOM_KEY", randomKey);

        boolean isVersionError = false;
        LogUtils.logInfo("IConnectUtils", "checkClientVer: " + clientVersion);
        // Accepts only dot-separated runs of digits of up to 50 characters. 10.2.3 passes and
        // 10.2b fails. An empty string or 1..2 fails because split yields an empty part, while
        // 1.2. passes because split drops trailing empty strings. On failure the notification is
        // dropped, although notifyCount has already been reset.
        if (clientVersion == null || clientVersion.length() > 50) {
            isVersionError = true;
        } else {
            String[] parts = clientVersion.split("\\.");
            for (String part : parts) {
                if (!part.matches("\\d+")) {
                    isVersionError = true;
                    break;
                }
            }
        }
        if (isVersionError) {
            Log.e("IConnectUtils", "pc client version is error");
            return;
        }

        intent.putExtra("PC_CLIENT_VERSION", clientVersion);

        boolean hasNfcFeature = HandoffUtils.hasNfcFeature(context);
        intent.putExtra("PC_DEVICE_SUPPORT_NFC", hasNfcFeature);
        startIConnectService(context, intent);
    }

    /**
     * Create action intent.
     *
     * @param action action
     * @return intent
     */
    public static Intent createIntent(String action) {
        Intent intent = new Intent(action);
        intent.setComponent(SERVICE_COMPONENT);

        return intent;
    }

    /**
     * start iConnect service.
     *
     * @param context application context
     * @param intent the intent to start the service
     */
    public static void startIConnectService(Context context, Intent intent) {
        if (context == null) {
            Log.e("IConnectUtils", "context is null");
            return;
        }
        // The reflective call targets the current user. Any of the listed failures is logged and
        // falls through to startService. Only the caught exception types are handled; others reach
        // the caller.
        if (startServiceAsUserMethod != null && currentUser != null) {
            try {
                startServiceAsUserMethod.invoke(context, intent, currentUser);
                return;
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException
                | IndexOutOfBoundsException e) {
                Log.e("IConnectUtils", "Start service as current user failed:" + e.getMessage());
            }
        }
        try {
            context.startService(intent);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("IConnectUtils", "Start service failed:" + e.getMessage());
        }
    }

    /**
     * bind IConnect service
     *
     * @param context application context
     * @param iconnectService service connection
     * @param serviceConnection service connection
     * @return bind service result
     */
    public static boolean bindIConnectService(Context context, Intent iconnectService,
            ServiceConnection serviceConnection) {
        // Unlike startIConnectService, this method has no null check, so context must be non-null.
        if (bindServiceAsUserMethod != null && currentUser != null) {
            try {
                // BIND_AUTO_CREATE creates the service if it is not running. Method.invoke returns
                // an Object, which CommUtils.toBoolean converts to the bind result.
                Object object = bindServiceAsUserMethod.invoke(context, iconnectService, serviceConnection,
                    Context.BIND_AUTO_CREATE, currentUser);
                return CommUtils.toBoolean(object);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | SecurityException e) {
                Log.e("IConnectUtils", "Bind service as current user failed:" + e.getMessage());
            }
        }
        try {
            return context.bindService(iconnectService, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("IConnectUtils", "Bind service failed:" + e.getMessage());
        }
        // Reached only when bindService threw one of the caught exceptions.
        return false;
    }

    /**
     * unbind service.
     *
     * @param context application context
     * @param serviceConnection nfc service connection
     */
    public static void unbindIConnectService(Context context, ServiceConnection serviceConnection) {
        LogUtils.logInfo("IConnectUtils", "unBindIConnectService");
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, which is
            // only logged, so a repeated unbind does no harm.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("IConnectUtils", "Unbind IConnect service failed:" + e.getMessage());
        }
    }
}
