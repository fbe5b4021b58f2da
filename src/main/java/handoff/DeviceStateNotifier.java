package handoff;

import java.util.ArrayList;
import java.util.List;

import util.LogUtils;

/**
 * Fans device service-state changes out to the registered listeners. Each change carries the
 * service types and, at the same index, a JSON string with deviceId and processState.
 */
public final class DeviceStateNotifier {
    private static final String TAG = "Handoff-DeviceStateChangeManager";

    /**
     * Guarded by itself; listeners add themselves under this lock.
     */
    public final List<DeviceStateListener> receivers = new ArrayList<>();

    public interface DeviceStateListener {
        void onDevicesChanged(List serviceTypeList, List serviceStateJsonList);
    }

    public static final class NotifierSingletonHolder {
        public static final DeviceStateNotifier INSTANCE = new DeviceStateNotifier();
    }

    /**
     * Delivers one change to a snapshot of the listeners, so a listener may remove itself while
     * being notified.
     */
    public final void notifyDevicesChanged(List serviceTypeList, List serviceStateJsonList) {
        if (serviceTypeList == null || serviceStateJsonList == null) {
            return;
        }
        List<DeviceStateListener> snapshot;
        synchronized (this.receivers) {
            snapshot = new ArrayList<>(this.receivers);
        }
        LogUtils.logInfo(TAG, "notifyDevicesChanged listeners:" + snapshot.size());
        for (DeviceStateListener listener : snapshot) {
            listener.onDevicesChanged(serviceTypeList, serviceStateJsonList);
        }
    }
}
