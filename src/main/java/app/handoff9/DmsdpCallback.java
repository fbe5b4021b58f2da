/*
 * Callback set that CollaborationManager installs on DmsdpController to receive device discovery,
 * device state and service events, adapter delivery and binder death.
 */
package app.handoff9;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import java.util.Map;

import com.huawei.dmsdpsdk.DmsdpAdapter;

public interface DmsdpCallback {
    void onDeviceLost(DMSDPDevice device);

    void onDeviceFound(DMSDPDevice device);

    void onDeviceChanged(DMSDPDevice device, int eventId, Map<String, Object> map);

    void onDeviceServiceChanged(DMSDPDeviceService deviceService, int eventId);

    void onAdapterGet(DmsdpAdapter dmsdpAdapter);

    void onBinderDied();
}
