/*
 * Enumerates three offline trigger kinds: normal, timeout and exception.
 */
package com.huawei.distributed.file;

public enum TriggerType {
    NORMAL_OFFLINE_TRIGGER, TIMEOUT_OFFLINE_TRIGGER, EXCEPTION_OFFLINE_TRIGGER;
}
