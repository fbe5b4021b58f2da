// Stand-in for the phone's distributed device manager client (hwddmp, not available off the phone): device monitor service, networking triggers
package com.huawei.hwddmp.client;

import android.content.Context;

import com.huawei.hwddmp.deviceinfo.DeviceInfoType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.discover.ConnectAddr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
    /** The devices on the network: udid by node id, and device id by Bluetooth MAC; none until a run adds one. */
    public final Map<String, String> udidByNodeId = new ConcurrentHashMap<>();
    public final Map<String, String> deviceIdByMac = new ConcurrentHashMap<>();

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

    /** Answers from the devices a run put on the network; no node info. */
    public String getUdidByNodeId(String nodeId) {
        return nodeId == null ? null : udidByNodeId.get(nodeId);
    }

    public String getNodeInfo(String deviceId, String filter) {
        return null;
    }

    public String getGarneTorDeviceIDByMac(String mac) {
        return mac == null ? null : deviceIdByMac.get(mac);
    }

    public void setDnPolicy(int policy, long duration) {
    }

    public void triggerDeviceJoinNetworking(ConnectAddr addr, String extInfo) {
    }

    public void triggerDeviceQuitNetworking(ConnectAddr addr) {
    }
}
