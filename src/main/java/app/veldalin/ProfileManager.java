/*
 * Connects to the device profile service and uses it to record, delete and look up bindings
 * between this device and projection sources. A lazily created singleton holds the client and a
 * connected flag. init builds the client and starts a background connect thread once, and
 * disconnect starts a background disconnect thread. The three query methods return false until the
 * connected flag is set. Every stored profile uses the fixed one-hop wireless projection service
 * type.
 */
package app.veldalin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.connection.ConnectionListener;
import app.handoff2.TextHelper;
import app.profile.ProfileUtil;
import async.ClientAgent;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;
import com.huawei.profile.profile.DeviceProfile;
import handoff.dfs2.DispatchTask;
import handoff.task.TaskRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Profile manager
 *
 */
public final class ProfileManager {
    public static final String tag = TextHelper.appendSimpleName(ProfileManager.class,
            TextHelper.startBuilder("VeldaLin:"));
    /**
     * Holds only the application context taken in init.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile ProfileManager instance;

    /**
     * Created once by init and then reused; disconnect calls it directly, so init must have
     * succeeded first.
     */
    public ClientAgent profileClient;
    public Context context;
    /**
     * addDevice, deleteDevice and hasServiceType return false while this is false, and init skips
     * starting a connect thread when it is already true.
     */
    public boolean connected = false;
    /**
     * Set only after the context and listener checks pass, so an init that fails on either can be
     * retried.
     */
    public boolean initialized = false;
    public final static Object lock = new Object();

    /**
     * Get ProfileManager instance
     *
     * @return instance
     */
    public static ProfileManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ProfileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Connect Profile
     *
     * @param context context
     * @param listener listener
     */
    public void init(Context context, ConnectionListener listener) {
        Log.i(tag, "Init Profile.");
        if (initialized) {
            return;
        }
        if (context == null) {
            Log.e(tag, "Context is null when init Profile.");
            return;
        }
        // The application context is kept so this static singleton does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        if (listener == null) {
            Log.e(tag, "ServiceConnectCallback is null when init Profile.");
            return;
        }
        if (this.profileClient == null) {
            this.profileClient = new ClientAgent(this.context);
        }

        initialized = true;
        if (connected) {
            Log.i(tag, "Profile has connected when init Profile.");
            return;
        }

        // The connection runs off the caller's thread, so init returns before it is done; the
        // listener is handed to the task together with this manager.
        Thread connectThread = new Thread(new DispatchTask(this, listener, 5), "ConnProfileThread");
        connectThread.start();
    }

    /**
     * Disconnect Profile
     */
    public void disconnect() {
        Log.i(tag, "enter finish.");
        if (!profileClient.isConnected()) {
            Log.i(tag, "Profile service is not connected when finish Profile.");
            return;
        }
        // Runs on its own thread, so disconnect returns before the disconnection completes.
        Thread disConnectThread = new Thread(new TaskRunnable(this, 9), "DisconnProfileThread");
        disConnectThread.start();
    }

    /**
     * Add device
     *
     * @param deviceId deviceId
     * @param deviceName deviceName
     * @return addDevice
     */
    public boolean addDevice(String deviceId, String deviceName) {
        if (isEmptyDeviceId(deviceId) || isServiceTypeEmpty()) {
            return false;
        }
        // An empty name is logged and ends in false, the same result as not being connected.
        boolean isSrcDevDisconnected = TextUtils.isEmpty(deviceName);
        if (isSrcDevDisconnected) {
            Log.e(tag, "DeviceName is null or empty.");
        }
        if (!isSrcDevDisconnected && this.connected) {
            DeviceProfile deviceProfile = new DeviceProfile();
            deviceProfile.b = false;
            deviceProfile.f(deviceId);
            deviceProfile.g("09C");
            deviceProfile.e("DP_BOUND_SRC_ONEHOP_WIRELESS_PROJECTION");
            HashMap<String, Object> attribute = new HashMap<>();
            attribute.put("deviceName", deviceName);
            deviceProfile.a(attribute);
            boolean isSuccess = true;
            // The result is addProfile's; on failure two errors are logged and false is returned.
            if (!profileClient.addProfile(deviceProfile)) {
                Log.e(tag, "Add deviceProfile error.");
                isSuccess = false;
            }
            if (!isSuccess) {
                Log.e(tag, "Add device to Profile fail.");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Delete device
     *
     * @param deviceId deviceId
     * @return result
     */
    public boolean deleteDevice(String deviceId) {
        if (isEmptyDeviceId(deviceId) || isServiceTypeEmpty() || !connected) {
            return false;
        }
        ClientAgent client = profileClient;
        ProfileUtil.logCall("deleteDeviceLocal", client.packageName);
        boolean isSuccess;
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceId)) {
            isSuccess = client.deleteDevice(deviceId);
            Log.i("ProfileClient", "deleteDeviceLocal: result is " + isSuccess);
        } else {
            Log.e("ProfileClient", "deleteDeviceLocal: empty devId and devId");
            isSuccess = false;
        }
        if (!isSuccess) {
            Log.e(tag, "Delete device from Profile fail.");
            return false;
        }
        return true;
    }

    /**
     * Has service type by device id
     *
     * @param deviceId deviceId
     * @param serviceTypeData serviceTypeData
     * @return result
     */
    public boolean hasServiceType(String deviceId, String serviceTypeData) {
        Log.i(tag, "Whether Profile has serviceType by deviceId.");
        if (isEmptyDeviceId(deviceId) || isServiceTypeEmpty() || !connected) {
            return false;
        }

        // Profiles are filtered by the caller's serviceTypeData together with the fixed projection
        // service type.
        ArrayList<String> serviceTypes = new ArrayList<String>();
        serviceTypes.add("DP_BOUND_SRC_ONEHOP_WIRELESS_PROJECTION");

        boolean isProfileListEmpty = true;
        List<DeviceProfile> profileList = profileClient.getDeviceProfiles(serviceTypeData, serviceTypes);
        if (profileList == null) {
            Log.e(tag, "Device Profile list is null.");
        } else if (profileList.isEmpty()) {
            Log.i(tag, "Device Profile list is empty.");
        } else {
            isProfileListEmpty = false;
        }

        // A null list and an empty list both give false.
        if (isProfileListEmpty) {
            return false;
        }

        Iterator iterator = profileList.iterator();
        while (iterator.hasNext()) {
            DeviceProfile profile = (DeviceProfile)iterator.next();
            if (profile.c() == null) {
                continue;
            }
            String profileServiceTypeData = profile.c();
            // A profile is matched by comparing its c() value with deviceId through
            // ProjectionDeviceData.isSameDevice, the same comparison DeviceList uses for PC
            // devices.
            if (ProjectionDeviceData.isSameDevice(profileServiceTypeData, deviceId)) {
                // A matched profile counts as bound only when "__boundSources__" holds a non-empty
                // list; a missing or non-list value is treated as empty, and the scan moves on to
                // later profiles.
                Object obj = profile.d.get("__boundSources__");
                List boundSources = new ArrayList();
                if (obj instanceof List) {
                    boundSources = (List)obj;
                }

                boolean isBind = false;
                if (boundSources != null && !boundSources.isEmpty()) {
                    isBind = true;
                }
                if (isBind) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs and returns true for a null or empty id.
     */
    public boolean isEmptyDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(tag, "DeviceId is null or empty.");
            return true;
        }
        return false;
    }

    /**
     * Guards each profile call together with isEmptyDeviceId, testing the fixed service type
     * literal that addDevice and hasServiceType use.
     */
    public boolean isServiceTypeEmpty() {
        if (TextUtils.isEmpty("DP_BOUND_SRC_ONEHOP_WIRELESS_PROJECTION")) {
            Log.e(tag, "Service type is null or empty.");
            return true;
        }
        return false;
    }
}
