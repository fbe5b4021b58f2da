/*
 * Keeps a cache of online devices, mapping udid to node id, fed by device-manager callbacks. init
 * binds the monitor. onServiceConnected then registers deviceListener, so device events flow only
 * after the service connects. An online event caches the pair, marks the connection report online
 * when the udid matches the paired peer, and calls stateCallback with true. An offline event
 * removes entries by node id and calls it with false. A service disconnect clears the cache.
 * Queries read either the cache or the device manager directly.
 */
package handoff.auth2;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.DeviceInfoType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.connect.ConnectController;
import util.LogUtils;
import handoff4.PadCommonUtils;
import handoff5.PcLogic;
import handoff5.FenneTraPairInfo;
import app.intent.ValueMatchPredicate;
import app.handoff.dfx.HandoffBdReport;
import app.handoff2.TextHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class DeviceListenerManager {
    /**
     * Written only by serviceListener. setStateCallback reads it to decide whether to rebind.
     */
    public boolean connected = false;
    public DeviceManager deviceManager;
    public HandoffDeviceAuthManager.PinVerifyCallback stateCallback;
    /**
     * Keys are udids and values are node ids. It is cleared on deinit and on service disconnect.
     */
    public Map<String, String> deviceInfoMap = Collections.synchronizedMap(new HashMap<>());
    public DeviceManager.IDeviceListenerSdk deviceListener = new DeviceManager.IDeviceListenerSdk() {
        public void onDeviceInfoChanged(String networkId, DeviceInfoType deviceInfoType) {
            LogUtils.logInfo("Handoff-DeviceListenerManager",
                    TextHelper.startBuilder("deviceInfoChanged. networkId: ").append(PadCommonUtils.getPartNetworkId(networkId))
                    .append(" infoType: ").append(deviceInfoType).toString());
        }

        public void onDeviceOnline(NodeBasicInfo nodeBasicInfo) {
            if (nodeBasicInfo == null) {
                Log.e("Handoff-DeviceListenerManager", "nodeBasicInfo is null");
                return;
            }
            String nodeId = nodeBasicInfo.getNodeId();
            // The udid is resolved through the device manager when the event arrives. If it cannot
            // be resolved the device is logged but not cached and no callback fires.
            String udid = DeviceListenerManager.this.getUdidByNodeId(nodeId).orElse(null);
            LogUtils.logInfo("Handoff-DeviceListenerManager",
                    TextHelper.startBuilder("deviceOnline networkId:").append(PadCommonUtils.getPartNetworkId(nodeId))
                    .append("devName:").append(PadCommonUtils.maskName(nodeBasicInfo.getDeviceName()))
                    .append(" udId:").append(PadCommonUtils.maskMiddle(udid)).toString());
            PcLogic pcLogic = HandoffBdReport.pcLogic;
            if (pcLogic != null) {
                ConnectController handoffConnect = pcLogic.cmdChannel;
                if (handoffConnect != null) {
                    if (!TextUtils.isEmpty(udid)) {
                        SinkLogHelper.appendAndLogEncoded(udid, TextHelper.startBuilder("updateIsDeviceOnline: "),
                                "Handoff-HandoffConnect");
                        FenneTraPairInfo fenneTraPairInfo = handoffConnect.pairInfo;
                        if (fenneTraPairInfo != null) {
                            String peerUdid = fenneTraPairInfo.peerUdid;
                            // The report's onlineState is set to 2 only when the online device is
                            // the current pair's peer and the command channel and pair info both
                            // exist.
                            if (peerUdid != null && udid.equals(peerUdid)) {
                                HandoffBdReport.getConnectionEntry().onlineState = 2;
                            }
                        }
                    }
                }
            }
            Map<String, String> map = DeviceListenerManager.this.deviceInfoMap;
            // A device coming online again overwrites the node id stored for its udid.
            if (map != null && udid != null && nodeId != null) {
                map.put(udid, nodeId);
                DeviceListenerManager deviceListenerManager = DeviceListenerManager.this;
                HandoffDeviceAuthManager.PinVerifyCallback pinVerifyCallback = deviceListenerManager.stateCallback;
                if (pinVerifyCallback == null) {
                    Log.w("Handoff-DeviceListenerManager", "mDeviceStateChangeCallbackList is null");
                } else {
                    pinVerifyCallback.onPinVerifyResult(udid, true);
                }
            }
        }

        public void onDeviceOffline(NodeBasicInfo nodeBasicInfo) {
            if (nodeBasicInfo == null) {
                Log.e("Handoff-DeviceListenerManager", "nodeBasicInfo is null");
                return;
            }
            String nodeId = nodeBasicInfo.getNodeId();
            String udid = DeviceListenerManager.this.getUdidByNodeId(nodeId).orElse(null);
            LogUtils.logInfo("Handoff-DeviceListenerManager",
                    TextHelper.startBuilder("deviceOffline networkId:").append(PadCommonUtils.getPartNetworkId(nodeId))
                    .append("devName:").append(PadCommonUtils.maskName(nodeBasicInfo.getDeviceName()))
                    .append(" udId:").append(PadCommonUtils.maskMiddle(udid)).toString());
            Map<String, String> map = DeviceListenerManager.this.deviceInfoMap;
            if (map != null) {
                // Removal matches on the node id value, so the entry is dropped even when the udid
                // can no longer be resolved. Any udid mapped to this node id goes with it.
                map.values().removeIf(new ValueMatchPredicate(nodeId, 1));
                // The callback needs a udid, so an unresolved device is removed from the cache
                // silently.
                if (udid != null) {
                    DeviceListenerManager deviceListenerManager = DeviceListenerManager.this;
                    HandoffDeviceAuthManager.PinVerifyCallback pinVerifyCallback = deviceListenerManager.stateCallback;
                    if (pinVerifyCallback == null) {
                        Log.w("Handoff-DeviceListenerManager", "mDeviceStateChangeCallbackList is null");
                    } else {
                        pinVerifyCallback.onPinVerifyResult(udid, false);
                    }
                }
            }
        }
    };
    public DeviceManager.ServiceConnectionListener serviceListener = new DeviceManager.ServiceConnectionListener() {
        public void onServiceConnected() {
            LogUtils.logInfo("Handoff-DeviceListenerManager", "onServiceConnected");
            // Set before the null check, so a missing manager still counts as connected and
            // setStateCallback will not rebind.
            DeviceListenerManager.this.connected = true;
            DeviceManager manager = DeviceListenerManager.this.deviceManager;
            if (manager == null) {
                Log.e("Handoff-DeviceListenerManager", "mDeviceManager is null");
                return;
            }
            // The result of adding the listener is only logged. A failed registration leaves the
            // cache unfed without any other signal.
            SinkLogHelper.logStringAndFlag("addDeviceChangeListener result:",
                    manager.addDeviceChangeListener(DeviceListenerManager.this.deviceListener),
                    "Handoff-DeviceListenerManager");
        }

        public void onServiceDisconnected() {
            LogUtils.logInfo("Handoff-DeviceListenerManager", "onServiceDisconnected");
            DeviceListenerManager.this.connected = false;
            Map<String, String> map = DeviceListenerManager.this.deviceInfoMap;
            if (map != null) {
                // No device events arrive while disconnected, so the cache is emptied and
                // isDeviceOnline returns false for every device until new online events fill it.
                map.clear();
            }
        }
    };

    public static final class InstanceHolder {
        public static final DeviceListenerManager mInstance = new DeviceListenerManager();
    }

    /**
     * When not connected, the old binding is dropped and a fresh DeviceManager is bound. connected
     * stays false until onServiceConnected runs, so each call made in the meantime rebinds again.
     */
    public final void setStateCallback(HandoffDeviceAuthManager.PinVerifyCallback pinVerifyCallback) {
        this.stateCallback = pinVerifyCallback;
        if (!this.connected) {
            Log.w("Handoff-DeviceListenerManager", "deviceManager is not connected, reconnected");
            if (this.deviceManager != null) {
                this.deviceManager.unbindDevMonitor();
            }
            this.deviceManager = new DeviceManager(OneHopApplication.themeContext, this.serviceListener);
            this.deviceManager.bindDevMonitor();
        }
    }

    /**
     * Only binds. The listener is registered later in onServiceConnected, and the cache stays
     * empty until then.
     */
    public final void init() {
        DeviceManager deviceManager = new DeviceManager(OneHopApplication.themeContext, this.serviceListener);
        this.deviceManager = deviceManager;
        deviceManager.bindDevMonitor();
    }

    /**
     * The listener is removed before unbinding, so no device event reaches the cleared cache or
     * the nulled callback through this manager.
     */
    public final void deinit() {
        LogUtils.logInfo("Handoff-DeviceListenerManager", "deinit");
        DeviceManager deviceManager = this.deviceManager;
        if (deviceManager != null) {
            deviceManager.removeDeviceChangeListener(this.deviceListener);
            this.deviceManager.unbindDevMonitor();
            this.deviceManager = null;
        }
        Map<String, String> map = this.deviceInfoMap;
        if (map != null) {
            map.clear();
        }
        this.stateCallback = null;
    }

    /**
     * Returns 1 or 0. When there is no manager the device id is empty, which gives 0.
     */
    public final int isDeviceOnlineByMac(String mac) {
        return isDeviceOnline(getDeviceIdByMac(mac)) ? 1 : 0;
    }

    /**
     * Checks only the cache, not the device manager, so the result is false until an online event
     * has cached the device.
     */
    public final boolean isDeviceOnline(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e("Handoff-DeviceListenerManager", "devId is null");
            return false;
        }
        Map<String, String> map = this.deviceInfoMap;
        if (map == null) {
            Log.e("Handoff-DeviceListenerManager", "mDeviceInfoList is null");
            return false;
        }
        boolean containsKey = map.containsKey(deviceId);
        SinkLogHelper.logStringAndFlag(" isDeviceOnLine:", containsKey, "Handoff-DeviceListenerManager");
        return containsKey;
    }

    /**
     * Reads only the cache. A device that is not cached gives an empty Optional.
     */
    public final Optional<String> getNodeIdFromCache(String udid) {
        Map<String, String> map = this.deviceInfoMap;
        if (map == null) {
            LogUtils.logInfo("Handoff-DeviceListenerManager", "mDeviceInfoSet is null");
            return Optional.empty();
        }
        return Optional.ofNullable(map.get(udid));
    }

    public final Optional<String> getUdidByNodeId(String networkId) {
        if (TextUtils.isEmpty(networkId)) {
            Log.e("Handoff-DeviceListenerManager", "networkId is null");
            return Optional.empty();
        }
        DeviceManager deviceManager = this.deviceManager;
        if (deviceManager == null) {
            Log.e("Handoff-DeviceListenerManager", "mDeviceManager is null");
            return Optional.empty();
        }
        return Optional.ofNullable(deviceManager.getUdidByNodeId(networkId));
    }

    public final Optional<String> queryNodeInfo(String deviceId, String filter) {
        DeviceManager deviceManager = this.deviceManager;
        if (deviceManager == null) {
            Log.e("Handoff-DeviceListenerManager", "mDeviceManager is null");
            return Optional.empty();
        } else if (TextUtils.isEmpty(deviceId)) {
            Log.e("Handoff-DeviceListenerManager", "deviceId is empty");
            return Optional.empty();
        } else {
            String nodeInfo = deviceManager.getNodeInfo(deviceId, filter);
            if (TextUtils.isEmpty(nodeInfo)) {
                Log.e("Handoff-DeviceListenerManager", "nodeInfoByFilter is empty");
                return Optional.empty();
            }
            // value starts two characters after the ':' and ends two before the end
            int indexOf = nodeInfo.indexOf(58);
            if (indexOf == -1) {
                Log.e("Handoff-DeviceListenerManager", "node info param format invalid");
                return Optional.empty();
            }
            // For a reply such as {"K":"v1"}, the ':' is at index 4, so start is 6. The length is
            // 10, so end is 8, and the result is "v1".
            int start = indexOf + 2;
            try {
                int end = nodeInfo.length() - 2;
                // An empty value, such as {"K":""}, gives start 6 and end 6 and is rejected here
                // rather than returned as an empty string.
                if (end <= start) {
                    Log.e("Handoff-DeviceListenerManager", "node info param len err");
                    return Optional.empty();
                }
                return Optional.of(nodeInfo.substring(start, end));
            } catch (StringIndexOutOfBoundsException exception) {
                Log.e("Handoff-DeviceListenerManager", "getDeviceParamFromSyraTec, StringIndexOutOfBoundsException");
                return Optional.empty();
            }
        }
    }

    public final Optional<String> queryNodeInfoByBrMac(String deviceId) {
        // The filter requests only the BR_MAC field, whose value queryNodeInfo then cuts out of
        // the reply.
        return queryNodeInfo(deviceId, "{\"BR_MAC\":\"\"}");
    }

    /**
     * Returns an empty string when there is no manager. Otherwise the device manager's result is
     * returned unchanged after an encoded log.
     */
    public final String getDeviceIdByMac(String mac) {
        DeviceManager deviceManager = this.deviceManager;
        if (deviceManager == null) {
            Log.e("Handoff-DeviceListenerManager", "mDeviceManager is null");
            return "";
        }
        String garneTorDeviceIDByMac = deviceManager.getGarneTorDeviceIDByMac(mac);
        SinkLogHelper.appendAndLogEncoded(garneTorDeviceIDByMac, TextHelper.startBuilder("get deviceId by bt mac address:"),
                "Handoff-DeviceListenerManager");
        return garneTorDeviceIDByMac;
    }
}
