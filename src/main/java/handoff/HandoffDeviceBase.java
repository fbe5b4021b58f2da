/*
 * Holds the shared state of a paired device and links a device-profile service, reached through
 * DeviceProfileAdapter and its ClientAgent, with a DeviceManager nearby service. connectProfile or
 * ensureProfileConnected sets up the adapter and connects it. Profile work runs at once when
 * profileConnected is true; otherwise it is parked in pendingConnectTask and run by
 * profileListener.onConnect. putDeviceInfo writes a DeviceProfile and then subscribes to it, while
 * deleteDevice and unSubscribeDevice remove it. notifyNearby binds DeviceManager lazily and
 * triggers network joining once the service is connected. isTrusted combines the two trust fields.
 */
package handoff;

import android.content.ComponentName;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import handoff8.HandoffActionConsumer;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.pcassistant.collaboration.profilemanager.SubscribeProfileListener;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;
import com.huawei.security.deviceauth.HichainAuthManager;
import app.connection.ConnectionListener;
import handoff.deviceprofile.DeviceProfileAdapter;
import app.handoff2.TextHelper;
import app.handoff15.HandoffManager;
import async.ClientAgent;
import app.profile.ProfileUtil;
import util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HandoffDeviceBase {
    public Context context;
    public DeviceManager deviceManager;
    /**
     * Written only by the DeviceManager listeners; notifyNearby reads it to decide whether to
     * rebind.
     */
    public boolean serviceConnected;
    public String deviceType;
    public String deviceId;
    public int trustState;
    /**
     * isTrusted requires both this and trustState to equal 1.
     */
    public int pairedTrustState;
    /**
     * Set and cleared only by profileListener.
     */
    public boolean profileConnected;
    public DeviceProfileAdapter deviceProfileAdapter;
    /**
     * Runs at most once, on the next onConnect, and is then cleared; a disconnect drops it without
     * running it.
     */
    public Runnable pendingConnectTask;
    public String brMac;
    public String uuid;
    /**
     * Built at construction from the runtime subclass's simple name, so a subclass Foo logs under
     * "Handoff-Foo".
     */
    public final String logTag = TextHelper.startBuilder("Handoff-").append(getClass().getSimpleName()).toString();
    public ConnectionListener profileListener = new ConnectionListener() {
        @Override
        public final void onConnect() {
            LogUtils.logInfo(HandoffDeviceBase.this.logTag, "device profile connected");
            HandoffDeviceBase.this.profileConnected = true;
            DeviceProfileAdapter deviceProfileAdapter = HandoffDeviceBase.this.deviceProfileAdapter;
            if (deviceProfileAdapter != null) {
                // The HANDLER_REMOVE_NET_SHARE consumer is applied only when the adapter has a
                // non-null handler.
                Optional.ofNullable(deviceProfileAdapter.handler).ifPresent(HandoffActionConsumer.HANDLER_REMOVE_NET_SHARE);
            }
            if (HandoffDeviceBase.this.pendingConnectTask != null) {
                // The task runs before the field is cleared, so a task that stores a new pending
                // task has that task overwritten with null right afterwards.
                HandoffDeviceBase.this.pendingConnectTask.run();
                HandoffDeviceBase.this.pendingConnectTask = null;
            }
        }

        @Override
        public final void onDisconnect() {
            LogUtils.logInfo(HandoffDeviceBase.this.logTag, "device profile disconnected");
            HandoffDeviceBase.this.profileConnected = false;
            DeviceProfileAdapter deviceProfileAdapter = HandoffDeviceBase.this.deviceProfileAdapter;
            if (deviceProfileAdapter != null) {
                Optional.ofNullable(deviceProfileAdapter.handler).ifPresent(HandoffActionConsumer.HANDLER_REMOVE_NET_SHARE_ALT);
            }
            HandoffDeviceBase.this.pendingConnectTask = null;
        }
    };

    public final void setPairedDeviceTrustState(int state) {
        String tag = this.logTag;
        TextHelper.logDebugStringInt("setPairedDeviceTrustState: ", state, tag);
        this.pairedTrustState = state;
    }

    public final void setDeviceInfo(String type, String id) {
        String tag = this.logTag;
        // The id goes to SinkLogHelper as a separate argument rather than being concatenated into
        // the message.
        SinkLogHelper.appendAndLogEncoded(id, TextHelper.buildThreeStrings("setDeviceInfo, deviceType:", type, ", deviceId:"), tag);
        this.deviceType = type;
        this.deviceId = id;
    }

    public final void triggerDeviceJoinNetworking(String extInfo, String mac) {
        // A null deviceManager also ends up in this catch, because calling the method throws
        // NullPointerException, so the join is skipped with only a log line.
        try {
            this.deviceManager.triggerDeviceJoinNetworking(new ConnectAddr(ConnectType.BR, mac), extInfo);
        } catch (NullPointerException e) {
            String tag = this.logTag;
            Log.e(tag, "nearby have NullPointerException");
        }
    }

    /**
     * Returns true only when both the profile put and the follow-up subscribe succeed. A null
     * context or adapter returns false before any service call.
     */
    public final boolean putDeviceInfo() {
        boolean subscribed = false;
        DeviceProfileAdapter deviceProfileAdapter = this.deviceProfileAdapter;
        if (this.context == null) {
            String tag = this.logTag;
            Log.e(tag, "context is null");
            return false;
        } else if (deviceProfileAdapter == null) {
            String tag = this.logTag;
            Log.e(tag, "deviceProfile is null");
            return false;
        } else {
            String remotePairedDevicesName = HandoffManager.getInstance().getRemotePairedDevicesName(this.context);
            String mac = this.brMac;
            String type = this.deviceType;
            String id = this.deviceId;
            Objects.requireNonNull(deviceProfileAdapter);
            SinkLogHelper.appendAndLogEncoded(id, new StringBuilder().append("start put device info devType: ").append(type).append(", deviceId:"), "Handoff-Garnetor-DeviceProfileAdapter");
            boolean success;
            // If the profile package is missing, the method returns false with no put; the same
            // check repeats before the subscribe.
            if (!DeviceProfileAdapter.isProfilePackageInstalled(deviceProfileAdapter.context)) {
                Log.e("Handoff-Garnetor-DeviceProfileAdapter", "device profile package is not exist");
                success = false;
            } else {
                DeviceProfile deviceProfile = new DeviceProfile();
                deviceProfile.f(id);
                deviceProfile.g(type);
                deviceProfile.e(DeviceProfileAdapter.toBoundSourceType(type));
                // A capacity of 8 holds the two extra entries, device name and BR MAC.
                HashMap<String, Object> hashMap = new HashMap<>(8);
                hashMap.put("deviceName", remotePairedDevicesName);
                hashMap.put("brMac", mac);
                deviceProfile.a(hashMap);
                ClientAgent clientAgent = deviceProfileAdapter.clientAgent;
                if (clientAgent != null) {
                    success = clientAgent.putDeviceProfile(deviceProfile);
                } else {
                    Log.e("Handoff-Garnetor-DeviceProfileAdapter", "clientAgent is null");
                    success = false;
                }
                SinkLogHelper.logStringAndFlag("putDeviceInfo isSuccess : ", success, "Handoff-Garnetor-DeviceProfileAdapter");
            }
            // The subscribe runs only after a successful put, and its outcome replaces success, so
            // a put that works followed by a failed subscribe returns false.
            if (success) {
                DeviceProfileAdapter adapter = this.deviceProfileAdapter;
                String subscribeId = this.deviceId;
                if (!DeviceProfileAdapter.isProfilePackageInstalled(adapter.context)) {
                    Log.e("Handoff-Garnetor-DeviceProfileAdapter", "device profile package is not exist");
                } else {
                    if (adapter.clientAgent != null) {
                        List<SubscribeInfo> subscribeInfos = adapter.getSubscriptions(subscribeId);
                        BaseBundle bundle = adapter.clientAgent.subscribeDeviceProfile(subscribeInfos, new SubscribeProfileListener(), new Bundle());
                        // Only a non-null bundle whose retCode is 0 counts as subscribed.
                        if (bundle != null && bundle.getInt("retCode") == 0) {
                            subscribed = true;
                        }
                    } else {
                        Log.e("Handoff-Garnetor-DeviceProfileAdapter", "mClientAgent is null");
                    }
                    SinkLogHelper.logStringAndFlag("subscribe result:", subscribed, "Handoff-Garnetor-DeviceProfileAdapter");
                }
                success = subscribed;
            } else {
                Log.e(this.logTag, "putDeviceInfo failed");
            }
            SinkLogHelper.logStringAndFlag("putDeviceInfo result : ", success, this.logTag);
            return success;
        }
    }

    public final void syncTrustDevice() {
        LogUtils.logInfo(this.logTag, "syncTrustDevice");
        String currentDeviceId = this.deviceId;
        // Without a device id, nothing is sent to nearby.
        if (currentDeviceId == null) {
            Log.w(this.logTag, "device id is null");
            return;
        }
        try {
            // A RuntimeException from the nearby path is logged and not rethrown.
            notifyNearby(this.deviceType, this.brMac);
        } catch (RuntimeException e) {
            Log.e(this.logTag, TextHelper.startBuilder("notifyNearby get RuntimeException: ").append(e.getMessage()).toString());
        }
    }

    public final void notifyNearby(String type, String mac) {
        LogUtils.logInfo(this.logTag, "notifyNearby...");
        // When there is no manager or the service is not connected, a new DeviceManager replaces
        // any existing one and is bound, and the method returns at once. The join then happens in
        // onServiceConnected with null extInfo, so on that path even a "00C" device joins without
        // the JSON details; a later call made while connected sends them.
        if (this.deviceManager == null || !this.serviceConnected) {
            Log.w(this.logTag, "nearby deviceManager is null or service not connected");
            this.deviceManager = new DeviceManager(this.context, new DeviceManager.ServiceConnectionListener() {
                @Override // com.huawei.hwddmp.client.DeviceManager.ServiceConnectionListener
                public final void onServiceConnected() {
                    LogUtils.logInfo(HandoffDeviceBase.this.logTag, "notifyNearby onServiceConnected");
                    HandoffDeviceBase.this.serviceConnected = true;
                    HandoffDeviceBase.this.triggerDeviceJoinNetworking(null, mac);
                }

                @Override // com.huawei.hwddmp.client.DeviceManager.ServiceConnectionListener
                public final void onServiceDisconnected() {
                    LogUtils.logInfo(HandoffDeviceBase.this.logTag, "notifyNearby onServiceDisconnected");
                    HandoffDeviceBase.this.serviceConnected = false;
                }
            });
            this.deviceManager.bindDevMonitor();
            return;
        }
        LogUtils.logInfo(this.logTag, "triggerDeviceJoinNetworking");
        JSONObject extInfo = new JSONObject();
        // Only type "00C" fills extInfo; any other type sends the empty object "{}".
        if ("00C".equals(type)) {
            try {
                extInfo.put("DEVICE_NAME", HandoffManager.getInstance().getRemotePairedDevicesName(this.context));
                extInfo.put("DEVICE_TYPE", "PC");
                extInfo.put("BR_MAC_ADDR", mac);
                // The same uuid is used for both UUID and DEVICE_UDID.
                extInfo.put("UUID", this.uuid);
                extInfo.put("DEVICE_UDID", this.uuid);
            } catch (JSONException e) {
                // The keys put before the failure stay in extInfo, and the join is still triggered
                // below.
                Log.e(this.logTag, "create extInfo JSONException");
            }
        }
        triggerDeviceJoinNetworking(extInfo.toString(), mac);
    }

    /**
     * Returns false for a null context, adapter or id, and also when the profile package is
     * missing or clientAgent is null. The result is logged under both the adapter tag and this
     * class's tag.
     */
    public final boolean deleteDevice(String targetDeviceId) {
        boolean deleted = false;
        DeviceProfileAdapter deviceProfileAdapter = this.deviceProfileAdapter;
        if (this.context == null) {
            String tag = this.logTag;
            Log.e(tag, "context is null");
            return false;
        } else if (deviceProfileAdapter == null) {
            String tag = this.logTag;
            Log.e(tag, "deviceProfile is null");
            return false;
        } else if (targetDeviceId == null) {
            String tag = this.logTag;
            Log.w(tag, "device id is null");
            return false;
        } else {
            Objects.requireNonNull(deviceProfileAdapter);
            SinkLogHelper.appendAndLogEncoded(targetDeviceId, new StringBuilder().append("start delete device : "), "Handoff-Garnetor-DeviceProfileAdapter");
            if (!DeviceProfileAdapter.isProfilePackageInstalled(deviceProfileAdapter.context)) {
                Log.e("Handoff-Garnetor-DeviceProfileAdapter", "device profile package is not exist");
            } else {
                ClientAgent clientAgent = deviceProfileAdapter.clientAgent;
                if (clientAgent != null) {
                    deleted = clientAgent.deleteDevice(targetDeviceId);
                } else {
                    Log.e("Handoff-Garnetor-DeviceProfileAdapter", "clientAgent is null");
                }
                SinkLogHelper.logStringAndFlag("deleteDevice result : ", deleted, "Handoff-Garnetor-DeviceProfileAdapter");
            }
            SinkLogHelper.logStringAndFlag("deleteDevice result : ", deleted, this.logTag);
            return deleted;
        }
    }

    /**
     * When the profile is connected, putDeviceInfo runs at once and its result is discarded.
     * Otherwise the adapter is created if it is missing, putDeviceInfo is parked as the pending
     * task, replacing any earlier one, and the adapter connects; a null context does nothing.
     */
    public final void ensureProfileConnected() {
        if (this.context == null) {
            String tag = this.logTag;
            Log.e(tag, "context is null");
        } else if (this.profileConnected) {
            putDeviceInfo();
        } else {
            if (this.deviceProfileAdapter == null) {
                String tag = this.logTag;
                Log.w(tag, "deviceProfileAdapter is null");
                this.deviceProfileAdapter = new DeviceProfileAdapter(this.context);
            }
            this.pendingConnectTask = new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    HandoffDeviceBase.this.putDeviceInfo();
                }
            };
            this.deviceProfileAdapter.connect(this.profileListener);
        }
    }

    /**
     * Synchronized so that concurrent callers do not both create an adapter or manager. The
     * context given here is the one all later profile and nearby calls use.
     */
    public final synchronized void connectProfile(Context context, Runnable runnable) {
        LogUtils.logInfo(this.logTag, "connectProfile...");
        this.context = context;
        if (this.deviceProfileAdapter == null) {
            this.deviceProfileAdapter = new DeviceProfileAdapter(context);
        }
        this.pendingConnectTask = runnable;
        if (this.profileConnected) {
            LogUtils.logInfo(this.logTag, "device profile already connected");
            // When the profile is already connected, runnable must be non-null or this call
            // throws. When it is not connected, a null runnable is simply stored, and onConnect
            // skips it.
            runnable.run();
        } else {
            this.deviceProfileAdapter.connect(this.profileListener);
        }
        // The DeviceManager is created only once here, but bindDevMonitor runs on every call,
        // including when the manager already existed.
        if (this.deviceManager == null) {
            this.deviceManager = new DeviceManager(context, new DeviceManager.ServiceConnectionListener() {
                @Override // com.huawei.hwddmp.client.DeviceManager.ServiceConnectionListener
                public final void onServiceConnected() {
                    LogUtils.logInfo(HandoffDeviceBase.this.logTag, "init onServiceConnected");
                    HandoffDeviceBase.this.serviceConnected = true;
                }

                @Override // com.huawei.hwddmp.client.DeviceManager.ServiceConnectionListener
                public final void onServiceDisconnected() {
                    LogUtils.logInfo(HandoffDeviceBase.this.logTag, "init onServiceDisconnected");
                    HandoffDeviceBase.this.serviceConnected = false;
                }
            });
        }
        this.deviceManager.bindDevMonitor();
    }

    public final boolean unSubscribeDevice(String targetDeviceId) {
        boolean unsubscribed = false;
        // TextUtils.isEmpty rejects both null and "" ids.
        if (this.deviceProfileAdapter == null || TextUtils.isEmpty(targetDeviceId)) {
            String tag = this.logTag;
            Log.e(tag, "deviceProfile or deviceId is null");
            return false;
        }
        DeviceProfileAdapter adapter = this.deviceProfileAdapter;
        if (!DeviceProfileAdapter.isProfilePackageInstalled(adapter.context)) {
            Log.e("Handoff-Garnetor-DeviceProfileAdapter", "unSubscribe device profile package is not exist");
        } else {
            if (adapter.clientAgent != null) {
                List<SubscribeInfo> subscribeInfos = adapter.getSubscriptions(targetDeviceId);
                ClientAgent clientAgent = adapter.clientAgent;
                new SubscribeProfileListener();
                Bundle extraInfo = new Bundle();
                ProfileUtil.logCall("unsubscribeDeviceProfile with listener", clientAgent.packageName);
                ArrayList<SubscribeInfo> infoList;
                Bundle result;
                // A null or empty subscription list skips the service call and builds a retCode of
                // 3, so having nothing to unsubscribe reports false.
                if (subscribeInfos != null && !(infoList = (ArrayList) subscribeInfos).isEmpty()) {
                    Log.i("ProfileClient", TextHelper.startBuilder("unsubscribe info size:").append(infoList.size()).toString());
                    ComponentName listenerName = new ComponentName(clientAgent.packageName, SubscribeProfileListener.class.getName());
                    result = clientAgent.unsubscribeDeviceProfile(subscribeInfos, new SubscribeProfileListener(), extraInfo);
                } else {
                    result = new Bundle();
                    result.putInt("retCode", 3);
                }
                // As with subscribing, only a non-null bundle with retCode 0 counts as success.
                if (result != null && result.getInt("retCode") == 0) {
                    unsubscribed = true;
                }
            } else {
                Log.e("Handoff-Garnetor-DeviceProfileAdapter", "clientAgent is null");
            }
            SinkLogHelper.logStringAndFlag("unSubscribe result:", unsubscribed, "Handoff-Garnetor-DeviceProfileAdapter");
        }
        SinkLogHelper.logStringAndFlag("unSubscribeDevice result : ", unsubscribed, this.logTag);
        return unsubscribed;
    }

    public final boolean isPotentialTrusted(String targetDeviceId) {
        // Asks the HichainAuthManager bound to this context, passing 1 and true as fixed
        // arguments.
        boolean isPotentialTrustedDevice = HichainAuthManager.getInstance(this.context).isPotentialTrustedDevice(1, targetDeviceId, true);
        String tag = this.logTag;
        SinkLogHelper.logStringAndFlag("isPotentialTrusted: ", isPotentialTrustedDevice, tag);
        return isPotentialTrustedDevice;
    }

    /**
     * Returns the value it stores, so callers can set and use the state in one expression.
     */
    public final int setTrustState(int state) {
        String tag = this.logTag;
        TextHelper.logDebugStringInt("setTrustState: ", state, tag);
        this.trustState = state;
        return state;
    }

    public final int getTrustState() {
        String tag = this.logTag;
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("getTrustState: "), this.trustState, tag);
        return this.trustState;
    }

    public final boolean isTrusted() {
        // Both states must equal 1; pairedTrustState 1 with trustState 0 gives false.
        return this.pairedTrustState == 1 && this.trustState == 1;
    }
}
