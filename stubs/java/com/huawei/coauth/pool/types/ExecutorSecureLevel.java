// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): security level of an executor
package com.huawei.coauth.pool.types;

public enum ExecutorSecureLevel {
    EXECUTOR_SECURE_LEVEL_1
}
