// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): role of an executor
package com.huawei.coauth.pool.types;

public enum ExecutorType {
    TYPE_COLLECTOR
}
