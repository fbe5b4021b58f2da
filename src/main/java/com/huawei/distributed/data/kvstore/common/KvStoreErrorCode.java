package com.huawei.distributed.data.kvstore.common;

import java.util.HashMap;

public enum KvStoreErrorCode {
    /**
     * SUCCESS
     */
    SUCCESS(0, "SUCCESS"),

    /**
     * Failed to connect to the Distributed Data Service
     */
    SERVER_UNAVAILABLE(1, "SERVER_UNAVAILABLE"),

    /**
     * Data sending/receiving error
     */
    IPC_ERROR(2, "IPC_ERROR"),

    /**
     * No permission
     */
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),

    /**
     * Parameter error
     */
    INVALID_ARGUMENT(4, "INVALID_ARGUMENT"),

    /**
     * UTF coding not supported
     */
    UTF_8_NOT_SUPPORT(5, "UTF_8_NOT_SUPPORT"),

    /**
     * KvStore not found
     */
    STORE_NOT_FOUND(6, "STORE_NOT_FOUND"),

    /**
     * KvStore not open
     */
    STORE_NOT_OPEN(7, "STORE_NOT_OPEN"),

    /**
     * KvStore already subscribed
     */
    STORE_ALREADY_SUBSCRIBE(8, "STORE_ALREADY_SUBSCRIBE"),

    /**
     * KvStore not subscribed
     */
    STORE_NOT_SUBSCRIBE(9, "STORE_NOT_SUBSCRIBE"),

    /**
     * Key not found
     */
    KEY_NOT_FOUND(10, "KEY_NOT_FOUND"),

    NETWORK_ERROR(11, "NETWORK_ERROR"),

    /**
     * No device
     */
    NO_DEVICE_CONNECTED(12, "NO_DEVICE_CONNECTED"),

    DB_ERROR(13, "DB_ERROR"),

    /**
     * Data encryption error
     */
    ENCRYPTION_ERROR(14, "ENCRYPTION_ERROR"),

    /**
     * Updated data too large
     */
    DATA_TOO_LARGE(15, "DATA_TOO_LARGE"),

    /**
     * Device not found
     */
    DEVICE_NOT_FOUND(16, "DEVICE_NOT_FOUND"),

    /**
     * Timeout
     */
    TIME_OUT(17, "TIME_OUT"),

    /**
     * Database busy
     */
    DB_BUSY(18, "DB_BUSY"),

    /**
     * Corrupted database
     */
    DB_CORRUPTED(19, "DB_CORRUPTED"),

    /**
     * Invalid value type
     */
    INVALID_VALUE_TYPE(20, "INVALID_VALUE_TYPE"),

    WAL_OVER_LIMIT(21, "WAL_OVER_LIMIT"),

    /**
     * Unsupported operation
     */
    NOT_SUPPORT(22, "NOT_SUPPORT"),

    /**
     * Codes jump from 22 to 33; 23 to 32 have no constant and decode as UNKNOWN_ERROR.
     */
    SECURITY_LEVEL_ERROR(33, "SECURITY_LEVEL_ERROR"),

    /**
     * Unknown error
     */
    UNKNOWN_ERROR(100, "UNKNOWN_ERROR");

    private int errorCode;
    private String errorMsg;

    KvStoreErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Maps a numeric code to its constant, falling back to UNKNOWN_ERROR instead of null. Numbers
     * differ from DistributedDataStatus, e.g. IPC_ERROR is 2 here and 8 there, so decode each code
     * with its own enum.
     */
    public static KvStoreErrorCode getKvStoreErrorCode(int errorCode) {
        KvStoreErrorCode code = errorCodeMap.get(errorCode);

        return code != null ? code : KvStoreErrorCode.UNKNOWN_ERROR;
    }

    /**
     * Must stay declared above the static block; static initializers run in textual order, and the
     * block would otherwise find this field still null.
     */
    public static final HashMap<Integer, KvStoreErrorCode> errorCodeMap = new HashMap<>();

    static {
        for (KvStoreErrorCode k : KvStoreErrorCode.values()) {
            errorCodeMap.put(k.errorCode, k);
        }
    }
}
