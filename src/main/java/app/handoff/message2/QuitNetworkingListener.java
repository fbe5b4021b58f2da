/*
 * Service-connection listener for a NearbyDeviceManager. When the hwddmp service connects, it
 * marks the manager connected and asks the manager's deviceManager to make the stored address quit
 * networking; a disconnect only clears the connected flag.
 */
package app.handoff.message2;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.discover.ConnectAddr;
import util.LogUtils;

public final class QuitNetworkingListener implements DeviceManager.ServiceConnectionListener {
    public final NearbyDeviceManager nearbyManager;
    public final ConnectAddr addr;

    public QuitNetworkingListener(NearbyDeviceManager nearbyDeviceManager, ConnectAddr connectAddr) {
        this.nearbyManager = nearbyDeviceManager;
        this.addr = connectAddr;
    }

    @Override
    public final void onServiceConnected() {
        LogUtils.logInfo(NearbyDeviceManager.logTag, "onServiceConnected triggerDeviceQuitNetworking");
        nearbyManager.connected = true;
        // Reads nearbyManager.deviceManager when the callback fires, not when this listener was
        // built.
        nearbyManager.deviceManager.triggerDeviceQuitNetworking(addr);
    }

    @Override
    public final void onServiceDisconnected() {
        LogUtils.logInfo(NearbyDeviceManager.logTag, "notifyNearby onServiceDisconnected");
        nearbyManager.connected = false;
    }
}
