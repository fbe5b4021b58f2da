// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): kind of credential
package com.huawei.coauth.pool.types;

public enum AuthType {
    PIN
}
