// Stand-in for the phone's distributed device manager SDK (hwddmp discover, not available off the phone): link kind of an address
package com.huawei.hwddmp.discover;

public enum ConnectType {
    BR
}
