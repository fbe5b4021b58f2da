/*
 * Holds one distributed-unlock report as public mutable fields. The defaults describe a failed
 * attempt with reason -1 and an unknown lock type until a caller overwrites them. toString dumps
 * every field for logging, and the nested enums map result and lock type to integer codes through
 * getValue.
 */
package com.huawei.pcassistant.collaboration.util.bdreport;

public final class DistributedUnlockEntry {
    /**
     * 事件结果
     */
    public UnlockResult unlockResult = UnlockResult.UNLOCK_FAIL;
    /**
     * 解锁失败原因
     */
    public int unlockFailReason = -1;
    /**
     * 屏幕锁定方式
     */
    public ScreenLockType screenLockType = ScreenLockType.LOCK_TYPE_UNKNOWN;
    /**
     * 解锁方式
     */
    public int unlockType;
    /**
     * 被解锁端 app
     */
    public String unlockApp = "";
    /**
     * 解锁尝试次数
     */
    public int unlockAttemptsCount = 0;

    /**
     * Enum fields print by their constant names, not their getValue codes, so the log shows
     * UNLOCK_FAIL rather than 1.
     */
    @Override
    public String toString() {
        return "DistributedUnlockEntry{" +
                "unlockResult=" + unlockResult +
                ", unlockFailReason=" + unlockFailReason +
                ", screenLockType=" + screenLockType +
                ", unlockType=" + unlockType +
                ", unlockApp='" + unlockApp + '\'' +
                ", unlockAttemptsCount=" + unlockAttemptsCount +
                '}';
    }

    /**
     * 解锁结果
     */
    public enum UnlockResult {
        UNLOCK_SUCCESS(0),  // 解锁成功
        UNLOCK_FAIL(1);  // 解锁失败

        private final int mValue;

        UnlockResult(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * 屏幕锁定方式
     */
    public enum ScreenLockType {
        LOCK_TYPE_UNKNOWN(0),  // 未知
        LOCK_TYPE_SCREEN(1),  // 对端正在锁屏界面
        LOCK_TYPE_APPLICATION(2);  // 对端正在支持分布式解锁的应用界面

        private final int mValue;

        ScreenLockType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
