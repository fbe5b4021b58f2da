// Stand-in for the phone's distributed device manager client (hwddmp, not available off the phone): device monitor service, networking triggers
package com.huawei.hwddmp.client;

import android.content.Context;

import com.huawei.hwddmp.deviceinfo.DeviceInfoType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.discover.ConnectAddr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public interface IDeviceListenerSdk {
        void onDeviceOnline(NodeBasicInfo nodeBasicInfo);

        void onDeviceOffline(NodeBasicInfo nodeBasicInfo);

        void onDeviceInfoChanged(String networkId, DeviceInfoType deviceInfoType);
    }

    public final Context context;
    /** Kept so a run can report the service connection. */
    public final ServiceConnectionListener connectionListener;
    /** Kept so a run can report devices online / offline. */
    public final List<IDeviceListenerSdk> deviceListeners = new CopyOnWriteArrayList<>();

    public DeviceManager(Context context, ServiceConnectionListener listener) {
        this.context = context;
        this.connectionListener = listener;
    }

    /** The device monitor service is not on this host: the bind does not connect. */
    public boolean bindDevMonitor() {
        return false;
    }

    public void unbindDevMonitor() {
    }

    public boolean addDeviceChangeListener(IDeviceListenerSdk listener) {
        if (listener == null) {
            return false;
        }
        deviceListeners.add(listener);
        return true;
    }

    public boolean removeDeviceChangeListener(IDeviceListenerSdk listener) {
        return deviceListeners.remove(listener);
    }

    /** No device on the network: no udid, no node info, no device id. */
    public String getUdidByNodeId(String nodeId) {
        return null;
    }

    public String getNodeInfo(String deviceId, String filter) {
        return null;
    }

    public String getGarneTorDeviceIDByMac(String mac) {
        return null;
    }

    public void setDnPolicy(int policy, long duration) {
    }

    public void triggerDeviceJoinNetworking(ConnectAddr addr, String extInfo) {
    }

    public void triggerDeviceQuitNetworking(ConnectAddr addr) {
    }
}
