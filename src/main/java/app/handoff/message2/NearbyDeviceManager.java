/*
 * Keeps one shared connection to the hwddmp nearby device service and uses it either to ask a PC
 * to join networking or to push a discovery policy. Both entry points follow the same path. When
 * the connected flag is set and a DeviceManager exists, they act at once. Otherwise they build a
 * new DeviceManager, bind it, and defer the work to onServiceConnected, which sets connected.
 * onServiceDisconnected clears the flag, so the next call rebinds.
 */
package app.handoff.message2;

import android.content.Context;
import android.util.Log;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;

import store.BaseStore;
import app.handoff2.TextHelper;
import handoff4.ThreadPoolUtil;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyDeviceManager {
    public static final String logTag = TextHelper.appendSimpleName(NearbyDeviceManager.class, TextHelper.startBuilder("Handoff-"));
    /**
     * Created lazily by getInstance; volatile so threads that read the field directly see a fully
     * built instance.
     */
    public static volatile NearbyDeviceManager instance = null;
    /**
     * Only the service-connection listeners below set and clear this; the entry points read it to
     * decide whether to rebind.
     */
    public boolean connected;
    public boolean enabled = true;
    /**
     * Replaced by a new instance each time a method has to rebind, so it holds the manager from
     * the latest bind.
     */
    public DeviceManager deviceManager;
    public Context context;
    /**
     * Compared against 100 in notifyDiscoverPolicy; the shown code only reads it, starting at 101.
     */
    public int discoverPolicy = 101;

    /**
     * Both null checks run while the class lock is held, so concurrent first calls still create
     * exactly one instance.
     */
    public static NearbyDeviceManager getInstance() {
        Class<NearbyDeviceManager> cls = NearbyDeviceManager.class;
        synchronized (cls) {
            if (instance == null) {
                synchronized (cls) {
                    if (instance == null) {
                        instance = new NearbyDeviceManager();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Sends the join request only when the service is bound. A null store, a false connected flag
     * or a null manager each log an error and return without sending.
     */
    public final void joinNetworking(BaseStore baseStore) {
        if (baseStore == null) {
            Log.e(logTag, "profileDevice is null");
            return;
        }
        if (!connected) {
            Log.e(logTag, "isNearbyConnected is false");
        } else if (deviceManager == null) {
            Log.e(logTag, "mDeviceManager is null");
        } else {
            // Builds the extra-info payload. udid is written under both UUID and DEVICE_UDID, and
            // targetDeviceId also serves as the BR address below. If a put throws, the fields
            // added before it are still sent.
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("DEVICE_NAME", (String) baseStore.deviceName);
                jSONObject.put("DEVICE_TYPE", "PC");
                jSONObject.put("BR_MAC_ADDR", (String) baseStore.targetDeviceId);
                jSONObject.put("UUID", (String) baseStore.udid);
                jSONObject.put("DEVICE_UDID", (String) baseStore.udid);
            } catch (JSONException unused) {
                Log.e(logTag, "create extInfo JSONException");
            }
            jSONObject.toString();
            LogUtils.checkModuleLoggable(logTag);
            try {
                // A NullPointerException from the service call is caught and logged, so a failed
                // join never reaches the caller.
                deviceManager.triggerDeviceJoinNetworking(new ConnectAddr(ConnectType.BR, (String) baseStore.targetDeviceId), jSONObject.toString());
            } catch (NullPointerException unused2) {
                Log.e(logTag, "nearby have NullPointerException");
            }
        }
    }

    public final void notifyDeviceOnline(BaseStore baseStore) {
        String str = logTag;
        LogUtils.logInfo(str, "notifyNearbyDeviceOnline");
        if (baseStore == null) {
            Log.e(str, "profileDevice is null");
        } else if (connected && deviceManager != null) {
            LogUtils.logInfo(str, "notifyNearbyDeviceJoinNetworking");
            joinNetworking(baseStore);
        } else {
            // The store is captured so the deferred join uses the same device once the bind
            // completes. The listener is built before bindDevMonitor runs.
            final BaseStore baseStore2 = baseStore;
            deviceManager = new DeviceManager(context, new DeviceManager.ServiceConnectionListener() {
                @Override
                public void onServiceConnected() {
                    LogUtils.logInfo(NearbyDeviceManager.logTag, "onServiceConnected notifyNearbyDeviceJoinNetworking");
                    NearbyDeviceManager.this.connected = true;
                    NearbyDeviceManager.this.joinNetworking(baseStore2);
                }

                @Override
                public void onServiceDisconnected() {
                    LogUtils.logInfo(NearbyDeviceManager.logTag, "notifyNearby onServiceDisconnected");
                    NearbyDeviceManager.this.connected = false;
                }
            });
            LogUtils.logInfo(str, "bindNearbyService");
            deviceManager.bindDevMonitor();
        }
    }

    public final void notifyDiscoverPolicy(int policy, long duration) {
        String str = logTag;
        TextHelper.logDebugStringInt("notifyNearbyDiscoverPolicy: ", policy, str);
        // Skips only when policy is 101 and the stored policy is not 100. For example, policy 101
        // with the default stored 101 does nothing, while policy 100, or 101 once the stored value
        // is 100, goes on.
        if (policy != 101 || this.discoverPolicy == 100) {
            if (!connected || deviceManager == null) {
                deviceManager = new DeviceManager(context, new DeviceManager.ServiceConnectionListener() {
                    @Override
                    public void onServiceConnected() {
                        LogUtils.logInfo(NearbyDeviceManager.logTag, "onServiceConnected");
                        NearbyDeviceManager.this.connected = true;
                        // Once connected, the task is queued on the shared thread pool. Its last
                        // argument is 1 here and 0 on the already-connected path.
                        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new DnPolicyTask(NearbyDeviceManager.this, policy, duration, 1));
                    }

                    @Override
                    public void onServiceDisconnected() {
                        LogUtils.logInfo(NearbyDeviceManager.logTag, "onServiceDisconnected");
                        NearbyDeviceManager.this.connected = false;
                    }
                });
                LogUtils.logInfo(str, "bindNearbyService");
                deviceManager.bindDevMonitor();
                // This return keeps the task from being queued twice, because the bind path queues
                // it from onServiceConnected instead.
                return;
            }
            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new DnPolicyTask(this, policy, duration, 0));
        }
    }
}
