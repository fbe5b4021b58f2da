// Stand-in for the phone's device authentication (HiChain) system service (not available off the phone): kind of operation
package com.huawei.security.deviceauth;

public enum OperationCode {
    BIND,
    AUTHENTICATE
}
