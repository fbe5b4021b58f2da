// Stand-in for the phone's distributed device manager SDK (hwddmp deviceinfo, not available off the phone): a device node on the network
package com.huawei.hwddmp.deviceinfo;

public class NodeBasicInfo {
    private final String nodeId;
    private final String deviceName;

    public NodeBasicInfo(String nodeId, String deviceName) {
        this.nodeId = nodeId;
        this.deviceName = deviceName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
