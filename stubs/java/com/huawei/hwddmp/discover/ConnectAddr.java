// Stand-in for the phone's distributed device manager SDK (hwddmp discover, not available off the phone): a device address
package com.huawei.hwddmp.discover;

public class ConnectAddr {
    public final ConnectType type;
    public final String addr;

    public ConnectAddr(ConnectType type, String addr) {
        this.type = type;
        this.addr = addr;
    }
}
