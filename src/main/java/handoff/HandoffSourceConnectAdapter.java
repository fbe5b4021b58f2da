package handoff;

import android.emcom.IConnectCallback;
import android.util.Log;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

import handoff8.HandoffActionConsumer;
import util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Source side (phone) of the device state report: registers the pad or PC this phone connects to
 * and tells the businesses that follow the connection when its state changes. A disconnect is
 * reported only while no business still uses the link.
 */
public final class HandoffSourceConnectAdapter extends HandoffConnectAdapter {
    private static final String TAG = "HandoffSource-AllConnectAdapter";

    public final List<BusinessStateCallback> businessStateCallbacks = new ArrayList<>();

    /**
     * A business that rides on the connection. Each method has a default for businesses that do
     * not care about it.
     */
    public interface BusinessStateCallback {
        default void onBusinessReady() {
        }

        default void onBusinessStateChanged() {
        }

        default boolean isDataPathReady() {
            return false;
        }

        default boolean isDeviceConnected() {
            return false;
        }
    }

    public static final class SourceSingletonHolder {
        public static final HandoffSourceConnectAdapter INSTANCE = new HandoffSourceConnectAdapter();
    }

    public HandoffSourceConnectAdapter() {
        // The system asks through this callback to drop the device; it goes through the same
        // idle check as a local disconnect.
        this.callback = new IConnectCallback.Stub() {
            @Override
            public void disconnectDevice(String deviceId, String connectRole) {
                LogUtils.logInfo(TAG, "disconnectDevice role:" + connectRole);
                HandoffPairConnManager.InstanceHolder.INSTANCE.handleNotifyDisconnectTask(currentKey);
            }
        };
    }

    /**
     * Registers the device under key and reports it connected.
     */
    public final void registerSourceDevice(String deviceId, String key, DeviceInfo2 info) {
        LogUtils.logInfo(TAG, "registerSourceDevice " + info);
        this.currentDevice = info;
        updateDeviceId(key);
        registerDeviceStateCallback(saveDevice(deviceId, key, info), info.serviceType, this.callback);
        onDeviceStateChanged(2, 0, key);
    }

    @Override
    public final void onDeviceStateChanged(int state, int errorCode, String key) {
        notifyDeviceConnectState(state, errorCode, key);
        List<BusinessStateCallback> callbacks;
        synchronized (this.businessStateCallbacks) {
            callbacks = new ArrayList<>(this.businessStateCallbacks);
        }
        if (state == 2) {
            for (BusinessStateCallback businessCallback : callbacks) {
                businessCallback.onBusinessReady();
            }
        }
        callbacks.forEach(HandoffActionConsumer.CALLBACK_INVOKE_B);
    }

    public final void addBusinessStateCallback(BusinessStateCallback businessCallback) {
        synchronized (this.businessStateCallbacks) {
            if (businessCallback != null && !this.businessStateCallbacks.contains(businessCallback)) {
                this.businessStateCallbacks.add(businessCallback);
            }
        }
    }

    public final void removeBusinessStateCallback(BusinessStateCallback businessCallback) {
        synchronized (this.businessStateCallbacks) {
            this.businessStateCallbacks.remove(businessCallback);
        }
    }

    /**
     * Reports the device under key disconnected when no business still uses the link. Returns
     * whether the disconnect was reported.
     */
    public final boolean disconnectIfIdle(String key) {
        List<BusinessStateCallback> callbacks;
        synchronized (this.businessStateCallbacks) {
            callbacks = new ArrayList<>(this.businessStateCallbacks);
        }
        for (BusinessStateCallback businessCallback : callbacks) {
            if (businessCallback.isDeviceConnected() || businessCallback.isDataPathReady()) {
                Log.w(TAG, "disconnectIfIdle: business still running");
                return false;
            }
        }
        onDeviceStateChanged(0, 0, key);
        return true;
    }
}
